/*
 * Read at runtime from a model class; the provider puts the item or dir cursor type in front of
 * it.
 */
package com.alrafen.ormcontentprovider.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The MIME subtype of a model's rows, e.g. "alrafen.status" gives vnd.android.cursor.dir/alrafen.status.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MimeType {
    String value();
}
