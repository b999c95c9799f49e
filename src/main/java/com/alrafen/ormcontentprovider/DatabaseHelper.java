/*
 * Gives ORMLite the model classes to manage. onCreate creates a table for each one. onUpgrade
 * drops each table and then calls onCreate, so an upgrade to any new version loses every stored
 * row. ORMLite's checked SQLException is rethrown as the platform's unchecked one.
 */
package com.alrafen.ormcontentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the database and creates one table per model class; a new version drops the tables and
 * creates them again.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final Class[] models;

    public DatabaseHelper(Class[] models, String databaseName, int databaseVersion, Context context) {
        super(context, databaseName, null, databaseVersion);
        this.models = models;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class model : models) {
                TableUtils.createTable(connectionSource, model);
            }
        } catch (SQLException e) {
            // The open-helper callbacks cannot throw checked exceptions, so the error is wrapped
            // with its message and cause kept.
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class model : models) {
                // true ignores errors, so a table that does not exist yet does not stop the
                // upgrade.
                TableUtils.dropTable(connectionSource, model, true);
            }
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage(), e);
        }
        onCreate(database, connectionSource);
    }
}
