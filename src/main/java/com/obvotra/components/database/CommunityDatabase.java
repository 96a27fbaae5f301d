package com.obvotra.components.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Small local SQLite store of key/value tables (e.g. "AdsTable").
 */
public class CommunityDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "community.db";
    private static final int DATABASE_VERSION = 1;

    private CommunityDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores every entry of values in table as a (keyColumn, valueColumn) row, replacing a row with
     * the same key. The table is created when missing. Table and column names are identifiers
     * (letters, digits, '_'); the values are bound as parameters.
     */
    public static void putAll(Context context, HashMap<String, String> values, String table, String keyColumn, String valueColumn) {
        if (!isIdentifier(table) || !isIdentifier(keyColumn) || !isIdentifier(valueColumn)) {
            throw new IllegalArgumentException("Bad table or column name");
        }
        CommunityDatabase helper = new CommunityDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + keyColumn + " TEXT PRIMARY KEY, " + valueColumn + " TEXT)");
            db.beginTransaction();
            try {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ContentValues row = new ContentValues();
                    row.put(keyColumn, entry.getKey());
                    row.put(valueColumn, entry.getValue());
                    db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    private static boolean isIdentifier(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
