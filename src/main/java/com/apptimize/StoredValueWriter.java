package com.apptimize;

import android.content.SharedPreferences;

/** Stores the value under the hidden (empty) key AppEnvironment reads it from. */
class StoredValueWriter implements ChangeListener {
    private final String value;

    StoredValueWriter(String value) {
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString("", value);
    }
}
