/*
 * Runtime retention on types lets the provider read it by reflection; its value is an ORDER BY
 * clause without the keywords, e.g. "name ASC".
 */
package com.alrafen.ormcontentprovider.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ORDER BY of a query on a model's table that gives none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DefaultSortOrder {
    String value();
}
