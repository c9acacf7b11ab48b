package com.apptimize;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** A transaction on the attribute database; end() closes it, kept only if markSuccessful() came first. */
class AttributeReader {
    final SQLiteDatabase db;

    AttributeReader(SQLiteDatabase db) {
        this.db = db;
    }

    String getAttribute(String name) {
        try (Cursor cursor = db.query(AttributeDatabase.TABLE, new String[] {"value"}, "name = ?", new String[] {name},
                null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void markSuccessful() {
        db.setTransactionSuccessful();
    }

    void end() {
        db.endTransaction();
    }
}
