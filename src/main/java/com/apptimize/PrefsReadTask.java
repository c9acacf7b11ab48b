/*
 * Runnable that reads one string preference from the store's SharedPreferences into the given
 * AtomicReference, using defValue when the key is absent, so the caller can read the result from
 * that reference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefsReadTask implements Runnable {
    final PreferenceStore preferenceStore;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;

    PrefsReadTask(PreferenceStore preferenceStore, AtomicReference value, Context appContext, String key, String defValue) {
        this.preferenceStore = preferenceStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Permits disk reads and writes on this thread while preferences load, then restores the
        // previous policy in finally, even on failure.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            value.set(preferenceStore.getSharedPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
