package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SQLite database of stored attributes: text values by name, read and written in transactions. */
class AttributeDatabase extends SQLiteOpenHelper {
    static final String TABLE = "attributes";

    /** @param name the database file's name, or null for a database in memory */
    AttributeDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    AttributeReader beginRead() {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        return new AttributeReader(db);
    }

    AttributeWriter beginWrite() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return new AttributeWriter(db);
    }
}
