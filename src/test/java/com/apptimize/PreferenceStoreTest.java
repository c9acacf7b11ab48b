/*
 * Tests PreferenceStore, a process-wide singleton over SharedPreferences whose edits take a
 * storage lock. setUp clears the static instance field by reflection and initializes a new store
 * before calling getInstance, so no test sees values left by another. The tests cover typed reads
 * and writes with their defaults, a write from another thread after an edit has thrown, and how
 * reads and writes behave once initStorage points at storage that cannot be opened.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private Context context;
    private PreferenceStore store;

    @Before
    public void setUp() throws Exception {
        // the store is a process-wide singleton; start each test with a new one
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceStore.initialize(new CacheConfig());
        store = PreferenceStore.getInstance();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storesValuesInSharedPreferences() {
        // Before any write, each getter returns the default it was given.
        assertFalse(store.getBoolean(context, "flag", false));
        assertEquals(5L, store.getLong(context, "count", 5L));
        assertNull(store.getString(context, "name", null));

        store.putBoolean(context, "flag", true);
        store.putLong(context, "count", 42L);
        store.putString(context, "name", "value");
        assertTrue(store.getBoolean(context, "flag", false));
        assertEquals(42L, store.getLong(context, "count", 0L));
        assertEquals("value", store.getString(context, "name", null));
        // The value also appears in the SharedPreferences the store exposes.
        assertTrue(store.getSharedPreferences(context).getBoolean("flag", false));

        // clearAll removes every key, so reads fall back to their defaults again.
        store.clearAll(context);
        assertFalse(store.getBoolean(context, "flag", false));
        assertNull(store.getString(context, "name", null));
    }

    @Test
    public void aFailedEditStillReleasesTheStorageLock() throws Exception {
        try {
            store.edit(context, (preferences, editor) -> {
                throw new IllegalStateException("edit failed");
            });
        } catch (IllegalStateException expected) {
            // the failure reaches the caller, after the storage is closed
        }
        // The write runs on another thread with a 5 second limit; if the lock were still held, get
        // would time out and fail the test.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            other.submit(() -> store.putString(context, "name", "other thread")).get(5, TimeUnit.SECONDS);
        } finally {
            other.shutdownNow();
        }
        assertEquals("other thread", store.getString(context, "name", null));
    }

    @Test
    public void fileStorageWithTheEmptyNameCannotOpen() {
        store.putString(context, "name", "before");
        // the lock file's name is "", so the storage is the files directory itself and cannot be opened:
        // each access is logged and skipped, and a read gives its default
        store.initStorage(context);
        store.putString(context, "name", "after");
        assertNull(store.getString(context, "name", null));
        assertEquals("default", store.getString(context, "name", "default"));
        assertTrue(store.getBoolean(context, "flag", true));
        assertEquals(7L, store.getLong(context, "count", 7L));
        // The earlier value stays in SharedPreferences, while the store's own reads return
        // defaults.
        assertEquals("before", store.getSharedPreferences(context).getString("name", null));
    }
}
