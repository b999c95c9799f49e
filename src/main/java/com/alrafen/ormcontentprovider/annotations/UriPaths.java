/*
 * Read by reflection when the provider registers its Uris; each path gets its own match code, so
 * one table can have several paths.
 */
package com.alrafen.ormcontentprovider.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The content Uri paths of a model's table, relative to the provider's authority; a path ending
 * in "#" names one row by its _id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UriPaths {
    String[] value();
}
