/*
 * Puts one long under its key into the supplied editor; nothing is stored until the editor's
 * holder applies or commits it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutLongTask implements PreferenceEditor {
    final PreferenceStore owner;
    final String key;
    final long value;

    PutLongTask(PreferenceStore preferenceStore, String key, long value) {
        owner = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
