/*
 * Applies one listener's changes to the app's shared preferences: run() gets them from the store,
 * opens a single editor, lets the listener write into it, then commits.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** Opens an editor on the preferences, lets the listener change them and commits. */
class ContextTask implements Runnable {
    final PreferenceStore preferenceStore;
    final Context appContext;
    final ChangeListener listener;

    ContextTask(PreferenceStore preferenceStore, Context appContext, ChangeListener listener) {
        this.preferenceStore = preferenceStore;
        this.appContext = appContext;
        this.listener = listener;
    }

    @Override
    public void run() {
        SharedPreferences preferences = preferenceStore.getSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        listener.edit(preferences, editor);
        // commit() writes synchronously, so the changes are stored before run() returns.
        editor.commit();
    }
}
