/*
 * Stores attributes as rows of name and value in the attribute table, using the database handle
 * that the reader part holds.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** A transaction that sets and removes stored attributes. */
class AttributeWriter extends AttributeReader {
    AttributeWriter(SQLiteDatabase db) {
        super(db);
    }

    void setAttribute(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // If the insert conflicts with an existing row, that row is replaced instead of the insert
        // failing.
        db.insertWithOnConflict(AttributeDatabase.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeAttribute(String name) {
        // Removing a name that has no row deletes nothing.
        db.delete(AttributeDatabase.TABLE, "name = ?", new String[] {name});
    }
}
