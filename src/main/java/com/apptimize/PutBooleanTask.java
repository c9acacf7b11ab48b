/*
 * Writes one boolean under its key into the editor it is given; the edit takes effect only when
 * whoever holds the editor applies or commits it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutBooleanTask implements PreferenceEditor {
    final PreferenceStore owner;
    final String key;
    final boolean value;

    PutBooleanTask(PreferenceStore preferenceStore, String key, boolean value) {
        owner = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
