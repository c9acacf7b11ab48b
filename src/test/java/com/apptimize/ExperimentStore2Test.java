/*
 * Tests ExperimentStore2, which saves registered values to an AttributeDatabase and reads them
 * back through three callbacks for JSON objects, longs and JSON arrays. Each Value is a Factory
 * with a key, a current value, a removal flag and a count of setValue calls, so tests can see what
 * the store wrote and read. setUp registers all three and counts save notifications in saves.
 * Tests write raw strings straight into the database and read them with stored to check what the
 * store did.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExperimentStore2Test {
    private final CacheConfig config = new CacheConfig();
    /**
     * Shared with the store through ExecutorHolder2 and closed in tearDown.
     */
    private final AttributeDatabase database = new AttributeDatabase(RuntimeEnvironment.getApplication(), null);
    private int saves;
    private ExperimentStore2 store;
    private final Value<JSONObject> object = new Value<>("object", new JSONObject().put("a", 1));
    private final Value<Long> number = new Value<>("number", 42L);
    private final Value<JSONArray> array = new Value<>("array", new JSONArray().put(1));

    /**
     * sets counts only calls made through setValue, which is how a test detects that a parse was
     * refused.
     */
    private static class Value<T> implements Factory<T> {
        final String key;
        T value;
        boolean remove;
        int sets;

        Value(String key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
            sets++;
        }

        @Override
        public boolean shouldRemove() {
            return remove;
        }
    }

    @Before
    public void setUp() {
        store = new ExperimentStore2(new RequestHandler() {
            @Override
            public void onValuesSaved() {
                saves++;
            }
        }, new ExecutorHolder2(database), config);
        store.register(ExperimentStore2.objectCallback, object);
        store.register(ExperimentStore2.longCallback, number);
        store.register(ExperimentStore2.arrayCallback, array);
    }

    @After
    public void tearDown() {
        database.close();
    }

    /**
     * Returns the raw stored string, or null; the reader is ended even if the read throws.
     */
    private String stored(String key) {
        AttributeReader reader = database.beginRead();
        try {
            return reader.getAttribute(key);
        } finally {
            reader.end();
        }
    }

    /**
     * Commits one raw string directly, bypassing the store: the write is marked successful before
     * it is ended.
     */
    private void write(String key, String value) {
        AttributeWriter writer = database.beginWrite();
        writer.setAttribute(key, value);
        writer.markSuccessful();
        writer.end();
    }

    @Test
    public void savedValuesAreReadBackThroughTheirCallbacks() {
        // A stale [0] already sits under array and remove is set, so saveValues must delete it
        // rather than write [1].
        write("array", "[0]");
        array.remove = true;
        // One saveValues gives exactly one onValuesSaved notification.
        store.saveValues();
        assertEquals(1, saves);
        assertEquals("{\"a\":1}", stored("object"));
        assertEquals("42", stored("number"));
        assertNull(stored("array"));

        // The values are cleared before the flush so the read-back can be seen: object and number
        // come back from the database, and array, removed there, ends up null.
        object.value = null;
        number.value = 0L;
        store.flush();
        assertEquals(1, object.value.getInt("a"));
        assertEquals(Long.valueOf(42), number.value);
        assertNull(array.value);
    }

    @Test
    public void removalAndScheduledSavesHonourTheStorageSwitch() {
        write("number", "7");
        // With storage disabled, neither the removal nor the scheduled save touches the database,
        // and no save is reported.
        config.getState().storageEnabled = false;
        store.remove("number");
        store.scheduleSave(100);
        // Idles 200 ms, past the 100 ms delay, so the scheduled save would have run by now.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, saves);
        assertEquals("7", stored("number"));

        config.getState().storageEnabled = true;
        store.remove("number");
        assertNull(stored("number"));
        store.scheduleSave(100);
        store.scheduleSave(100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("a second schedule replaces the first", 1, saves);
        // The one save writes number's current value, 42, over the removed entry.
        assertEquals("42", stored("number"));
    }

    @Test
    public void aValueThatFailsToParseIsLeftAsItWas() {
        // object and number hold text that does not parse, so their setValue is never called;
        // array parses and takes the value [2].
        write("object", "not json");
        write("number", "x");
        write("array", "[2]");
        store.flush();
        assertEquals(0, object.sets);
        assertEquals(0, number.sets);
        assertEquals(2, array.value.getInt(0));
    }
}
