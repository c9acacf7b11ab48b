/*
 * Tests StateFileStore, which keeps a persisted state saying whether this SDK version is blocked,
 * crash records in a records folder under the files directory, and a cache file. setUp initializes
 * the PreferenceStore before any store is created and clears Apptimize.core. The tests check a
 * fresh store's defaults, how merging a JSON config blocks logging now and in stores created
 * later, how crash records are reported and cleaned up, and that the cache file can be neither
 * written nor read.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StateFileStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CacheConfig config = new CacheConfig();

    @Before
    public void setUp() {
        PreferenceStore.initialize(config);
        Apptimize.core = null;
    }

    @Test
    public void aFreshStoreIsActiveAndBlocksNothing() {
        StateFileStore store = new StateFileStore(app, config, true, false);
        assertTrue(store.isActive());
        // log returns false while the store is active and true once it is blocked, as the next
        // test shows.
        assertFalse(store.log(ApptimizeOptions.LogLevel.VERBOSE, "tag", "message"));
        assertNull(store.primaryRecord);
        // the record's name is "" for a process whose name cannot be found: its path is the record folder
        assertEquals(new File(app.getFilesDir(), "records").getAbsolutePath(), store.getCachePath(app));
    }

    @Test
    public void aConfigThatListsThisVersionBlocksActionsFromNowOnAndAtTheNextStart() throws Exception {
        StateFileStore store = new StateFileStore(app, config, true, false);
        // the lists' keys and this SDK version's key are all "": the config lists it as blocked and pending
        store.mergeFromJson(new JSONObject("{\"\":[\"\"]}"));
        assertTrue(store.getPending());
        assertFalse(store.isActive());
        assertTrue(store.log(ApptimizeOptions.LogLevel.ERROR, "tag", "message"));

        // A store created afterwards reads the blocked state back, so the block lasts into the
        // next start.
        StateFileStore next = new StateFileStore(app, config, true, false);
        assertFalse(next.isActive());
        assertTrue(next.log(ApptimizeOptions.LogLevel.INFO, "tag", "message"));

        // Merging a list that names only another version lifts the block for stores created after
        // it.
        new StateFileStore(app, config, true, false).mergeFromJson(new JSONObject("{\"\":[\"other\"]}"));
        assertTrue(new StateFileStore(app, config, true, false).isActive());
    }

    @Test
    public void crashRecordsAreReportedAndStaleOnesCleanedUp() throws Exception {
        StateFileStore store = new StateFileStore(app, config, true, false);
        store.primaryRecord = new StoredRecord(new Date(1000), "boom");
        // Reporting consumes the primary record.
        store.reportTo(config);
        assertNull(store.primaryRecord);

        File records = new File(store.getCachePath(app));
        // One record in the form of a time, a newline and a message, and one whose time cannot be
        // parsed.
        Files.writeString(new File(records, "old").toPath(), "1000\nboom");
        Files.writeString(new File(records, "bad").toPath(), "not a time");
        // every record name starts with "", so each is consumed; the unreadable one is warned of
        StateFileStore.cleanupStaleFiles(app, config);
        assertEquals(0, records.listFiles().length);
        assertTrue(ShadowLog.getLogsForTag(Apptimize.logTag).stream().anyMatch(log -> log.msg.contains("bad")));
    }

    @Test
    public void theCacheFileCannotBeWrittenWithTheEmptyCharsetName() {
        StateFileStore store = new StateFileStore(app, config, true, false);
        // Writing and reading the cache file both fail, returning false and null.
        assertFalse(store.writeContent("content"));
        assertNull(store.readContent());
        store.deleteCacheFile();
        // A store created with its third argument false starts with pending set.
        StateFileStore elsewhere = new StateFileStore(app, config, false, false);
        assertTrue(elsewhere.getPending());
    }
}
