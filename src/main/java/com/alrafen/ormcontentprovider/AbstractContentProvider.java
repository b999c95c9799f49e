/*
 * Maps content Uris onto SQLite tables that ORMLite names, and serves query, insert, update and
 * delete on them. initialize must run after setHelper and setAuthority. It registers every path of
 * every model in three parallel lists, where a path's UriMatcher code is its index in those lists.
 * Each operation resolves the Uri to that index and takes the table from tables and the MIME
 * subtype and default order from the model's annotations. Item Uris also get an _id clause whose
 * argument is the Uri's last segment. Batches run inside one database transaction.
 */
package com.alrafen.ormcontentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.alrafen.ormcontentprovider.annotations.DefaultSortOrder;
import com.alrafen.ormcontentprovider.annotations.MimeType;
import com.alrafen.ormcontentprovider.annotations.UriPaths;
import com.alrafen.ormcontentprovider.model.Data;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider over the tables of a DatabaseHelper. Each model's @UriPaths become Uris of its
 * table: a path ending in "#" names one row by its _id, any other the whole table. Every write
 * notifies the observers of its Uri.
 */
public abstract class AbstractContentProvider extends ContentProvider {

    private DatabaseHelper helper;
    private String authority;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Per match code: the table, its model and whether the Uri names one row.
     */
    private final List<String> tables = new ArrayList<>();
    private final List<Class> models = new ArrayList<>();
    private final List<Boolean> items = new ArrayList<>();

    public void setHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    /**
     * Registers the Uri paths of each model; call it after setHelper and setAuthority.
     */
    public void initialize(Class[] modelClasses) {
        for (Class model : modelClasses) {
            String table = DatabaseTableConfig.extractTableName(helper.getConnectionSource().getDatabaseType(), model);
            // Every model passed in must carry @UriPaths, and each listed path becomes its own
            // match code.
            for (String path : ((UriPaths) model.getAnnotation(UriPaths.class)).value()) {
                // The code is the list size before the adds, so it equals the index those adds
                // take; the first path gets 0, the next 1.
                uriMatcher.addURI(authority, path, tables.size());
                tables.add(table);
                models.add(model);
                // In UriMatcher "#" matches a numeric segment, so "statuses/#" matches
                // .../statuses/12.
                items.add(path.endsWith("#"));
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Every model reached here needs @MimeType.
        MimeType mimeType = (MimeType) models.get(match).getAnnotation(MimeType.class);
        // E.g. an item path with subtype alrafen.status gives
        // vnd.android.cursor.item/alrafen.status.
        return "vnd.android.cursor." + (items.get(match) ? "item" : "dir") + "/" + mimeType.value();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // The caller's own order wins; with none, the model's @DefaultSortOrder applies, and
        // without that the database's own order.
        if (TextUtils.isEmpty(sortOrder)) {
            DefaultSortOrder defaultSortOrder = (DefaultSortOrder) models.get(match).getAnnotation(DefaultSortOrder.class);
            sortOrder = defaultSortOrder != null ? defaultSortOrder.value() : null;
        }
        // Reads also use the writable database; no GROUP BY or HAVING is passed.
        Cursor cursor = helper.getWritableDatabase().query(tables.get(match), projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the notifyChange calls on this Uri, so observers of the cursor hear
        // about later writes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on failure instead of returning -1, so id is always the new row's
        // id.
        long id = helper.getWritableDatabase().insertOrThrow(tables.get(match(uri)), null, values);
        // The row's Uri is the given Uri plus the id, e.g. .../statuses with id 7 gives
        // .../statuses/7.
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        // The Uri that was passed in is notified, not the new item's Uri.
        notifyChange(uri);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().update(tables.get(match), values,
                where(match, selection), whereArgs(match, uri, selectionArgs));
        // Observers are notified even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(tables.get(match),
                where(match, selection), whereArgs(match, uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /**
     * Applies the operations in one transaction: all of them or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            // super.applyBatch runs each operation through this provider's own insert, update and
            // delete, so they share the open transaction. Any exception skips
            // setTransactionSuccessful, and endTransaction then rolls everything back.
            ContentProviderResult[] results = super.applyBatch(operations);
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    private int match(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // An unknown Uri fails here, before any SQL is built.
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return match;
    }

    /**
     * An item Uri adds "_id = ?" to the selection; its id is the last argument.
     */
    private String where(int match, String selection) {
        if (!items.get(match)) {
            return selection;
        }
        String byId = Data._ID + " = ?";
        // The caller's selection is bracketed so an OR inside it cannot escape the id test; "a = ?
        // OR b = ?" becomes "(a = ? OR b = ?) AND _id = ?".
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    private String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (!items.get(match)) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        // Added last to line up with the ? that where puts at the end; args {x} on .../statuses/12
        // become {x, 12}.
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[args.size()]);
    }

    /**
     * Observers are told, but no upload sync is asked for.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }
}
