/*
 * Stores download Records in one SQLite table and converts rows to Records and back through their
 * ContentValues. The open helper is rebuilt whenever a call brings a different application
 * context, and queries return rows newest first.
 */
package com.altavel.adsdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseUtils {

    private static final String TABLE = "record";
    private static Helper helper;
    private static Context app;

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context ctx) {
            super(ctx, "altavel_sdk.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // state defaults to 0, STATE_NEW, so a Record inserted without a state starts as new.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                    + " pkg TEXT, cname TEXT, downsucc TEXT, installsucc TEXT, appactive TEXT,"
                    + " apkmd5 TEXT, sin INTEGER, rpt INTEGER, appname TEXT, appicon TEXT,"
                    + " dlid INTEGER, state INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db(Context ctx) {
        // Compared by identity, so a different application context gets a new helper.
        if (helper == null || app != ctx.getApplicationContext()) {
            app = ctx.getApplicationContext();
            helper = new Helper(app);
        }
        return helper.getWritableDatabase();
    }

    public static long insertRecord(Context ctx, Record record) {
        // Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
        return db(ctx).insert(TABLE, null, record.values);
    }

    public static Record getRecord(Context ctx, long id) {
        ArrayList<Record> records = getRecords(ctx, "_id = ?", String.valueOf(id));
        // Null when no row has that id.
        return records.isEmpty() ? null : records.get(0);
    }

    public static ArrayList<Record> getRecords(Context ctx, String where, String... args) {
        ArrayList<Record> records = new ArrayList<>();
        // Ordered by id descending; a where clause without ? placeholders takes no args.
        try (Cursor c = db(ctx).query(TABLE, null, where, args, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                records.add(new Record(values));
            }
        }
        return records;
    }

    public static void updateRecord(Context ctx, Record record) {
        // Writes every column the Record holds to the row with its id; the Record must carry _id,
        // as rows read by getRecords do.
        db(ctx).update(TABLE, record.values, "_id = ?", new String[]{String.valueOf(record.getId())});
    }
}
