/*
 * Puts one string under its key into the supplied editor; per SharedPreferences, a null value
 * removes the key once the editor is committed.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutStringTask implements PreferenceEditor {
    final PreferenceStore owner;
    final String key;
    final String value;

    PutStringTask(PreferenceStore preferenceStore, String key, String value) {
        owner = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
