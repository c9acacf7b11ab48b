/*
 * A single preference store per process, created once by initialize from a CacheConfig and then
 * reached through getInstance. The typed getters and setters first swap the Context for its
 * application context and then hand the work to small task objects. Reads fill an AtomicReference
 * seeded with the default value, and writes go through edit. Every read and edit runs inside
 * runLocked, which opens the current Storage, runs the task and closes the storage again. Storage
 * starts in memory and becomes file storage under the app's files directory once initStorage is
 * called.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static final String logTag = PreferenceStore.class.getSimpleName();

    /**
     * Stays null until initialize runs, so getInstance returns null before then.
     */
    private static PreferenceStore instance = null;
    private CacheConfig config = null;
    private Storage storage;
    private static final String[] strings;

    static {
        String[] tmp = new String[3];
        strings = tmp;
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
    }

    public static void initialize(CacheConfig config) {
        // Later calls are ignored, so the first CacheConfig passed in is the one kept.
        if (instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(CacheConfig config) {
        this.config = config;
        storage = new MemoryStorage();
    }

    final SharedPreferences getSharedPreferences(Context context) {
        int flags = 0;
        // MULTI_PROCESS is requested only on Honeycomb (API 11) and above; older versions open the
        // preferences with flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flags |= PreferenceFlags.MULTI_PROCESS;
        }

        // Opening SharedPreferences can read from disk, so StrictMode disk reads are allowed for
        // this call, and the finally block restores the previous policy even if the call throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // The preferences name joins a string from the table with the package name, so each
            // app package gets its own file.
            return context.getSharedPreferences(strings[2] + context.getPackageName(), flags);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        context = context.getApplicationContext();
        // The reference is seeded with the default, so if runLocked catches an IOException before
        // the task runs, the caller still gets defaultValue back.
        AtomicReference ref = new AtomicReference(defaultValue);
        runLocked(new GetBooleanTask(this, ref, context, key, defaultValue));
        return (Boolean) ref.get();
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        context = context.getApplicationContext();
        edit(context, new PutBooleanTask(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defaultValue) {
        context = context.getApplicationContext();
        AtomicReference ref = new AtomicReference(defaultValue);
        runLocked(new GetLongTask(this, ref, context, key, defaultValue));
        return ((Long) ref.get()).longValue();
    }

    public synchronized void putLong(Context context, String key, long value) {
        context = context.getApplicationContext();
        edit(context, new PutLongTask(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defaultValue) {
        context = context.getApplicationContext();
        AtomicReference ref = new AtomicReference(defaultValue);
        runLocked(new PrefsReadTask(this, ref, context, key, defaultValue));
        return (String) ref.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        context = context.getApplicationContext();
        edit(context, new PutStringTask(this, key, value));
    }

    /**
     * Each setter and clearAll comes through here, so every write also runs between storage open
     * and close.
     */
    public synchronized void edit(Context context, ChangeListener listener) {
        context = context.getApplicationContext();
        runLocked(new ContextTask(this, context, listener));
    }

    public synchronized void clearAll(Context context) {
        context = context.getApplicationContext();
        edit(context, new ClearPreferencesEditor(this));
    }

    public void initStorage(Context context) {
        // Creating the file storage may touch disk, so StrictMode disk writes are allowed and the
        // old policy is restored afterwards; the previous storage object is replaced without any
        // copying.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            this.storage = new FileStorage(new File(context.getFilesDir(), strings[1]));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    // Runs the task between opening and closing the storage
    private void runLocked(Runnable proc) {
        // An IOException from open or close is logged as a warning and swallowed; if open fails,
        // the task never runs.
        try {
            this.storage.open();
            try {
                proc.run();
            } finally {
                // Close runs even when the task throws.
                this.storage.close();
            }
        } catch (IOException e) {
            Logger.warn(logTag, strings[0], e);
        }
    }
}
