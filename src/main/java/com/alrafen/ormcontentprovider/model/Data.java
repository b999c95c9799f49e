/*
 * Gives every stored model a generated long id column. Equality and hashing go by that id alone,
 * so two objects of the same class with the same id are equal.
 */
package com.alrafen.ormcontentprovider.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base class of the models that AbstractContentProvider serves: each row gets a generated _id,
 * which item Uris name.
 */
public abstract class Data {

    public static final String _ID = "_id";

    @DatabaseField(columnName = _ID, generatedId = true)
    long _id;

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Data) o)._id == _id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, so ids that differ only above bit 31 still
        // hash differently.
        return (int) (_id ^ (_id >>> 32));
    }
}
