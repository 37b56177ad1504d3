/*
 * Exposes the app's SQLite database through the ContentProvider interface, using the last path
 * segment of each URI as the table name. onCreate stores the color database helper, and the query
 * and write methods each get their SQLiteDatabase from it. Each write notifies the content
 * resolver on the URI it was given, and query registers its cursor on that URI so observers learn
 * of later changes. Single-row insert, update and delete log and swallow exceptions, then return
 * null or zero.
 */
package com.dalsatra.duluxcanada.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DatabaseProvider extends ContentProvider {
    private static final String TAG = DatabaseProvider.class.getCanonicalName();
    ColorDatabaseHelper helper;

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = null;

        // Only the library and scheme tables accept bulk inserts
        if (uri.getLastPathSegment().equals("library_list")) {
            table = "library_list";
        } else if (uri.getLastPathSegment().equals("schemes_list")) {
            table = "schemes_list";
        }

        // Any other last segment leaves table null, and the method returns -1 without opening a
        // transaction.
        if (table == null) {
            return -1;
        }

        SQLiteDatabase db = helper.getDatabase();
        // All rows go in one transaction, so they commit together and observers are notified once
        // after the batch rather than once per row.
        db.beginTransaction();

        for (ContentValues data : values) {
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
            // a bad row is skipped while the others still commit.
            db.insert(table, null, data);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        getContext().getContentResolver().notifyChange(uri, null);

        // This is the number of values passed in, not the number of rows actually stored.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getDatabase();
        int rows = 0;

        try {
            // A null selection deletes every row of the table; if an exception is caught, rows
            // stays 0.
            rows = db.delete(uri.getLastPathSegment(), selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getDatabase();
        long id = -1;

        try {
            id = db.insert(uri.getLastPathSegment(), null, values);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Both a -1 from insert and a caught exception give null; otherwise the row id is
        // appended, e.g. content URI ending library_list with id 7 becomes .../library_list/7.
        if (id != -1) {
            return ContentUris.withAppendedId(uri, id);
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // The query and write methods all read helper, so they depend on this having run first.
        helper = ColorDatabaseHelper.getInstance(getContext().getApplicationContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = helper.getDatabase();
        // The leading true requests DISTINCT rows; there is no grouping, having clause or limit.
        Cursor cursor = db.query(
                true, uri.getLastPathSegment(), projection,
                selection, selectionArgs, null, null, sortOrder, null);

        // Registers the cursor on this URI so the notifyChange calls in the write methods reach
        // anyone observing it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getDatabase();
        int rows = 0;

        try {
            // Rows stays 0 if the update throws.
            rows = db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return rows;
    }
}
