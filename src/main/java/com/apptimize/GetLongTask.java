/*
 * Reads one long preference from the store's shared preferences for the app context. It hands the
 * value out through the given reference.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class GetLongTask implements Runnable {
    final PreferenceStore preferenceStore;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;

    GetLongTask(PreferenceStore preferenceStore, AtomicReference value, Context appContext, String key, long defValue) {
        this.preferenceStore = preferenceStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // An absent key yields defValue. On Android, a key stored with another type makes getLong
        // throw ClassCastException.
        value.set(preferenceStore.getSharedPreferences(appContext).getLong(key, defValue));
    }
}
