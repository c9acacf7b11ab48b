package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertFalse(store.log(ApptimizeOptions.LogLevel.VERBOSE, "tag", "message"));
        assertNull(store.primaryRecord);
        // the record's name is "" for a process whose name cannot be found: its path is the record folder
        assertEquals(CacheFiles.getRecordDirectory(app).getAbsolutePath(), store.getCachePath(app));
    }

    @Test
    public void aConfigThatListsThisVersionBlocksActionsFromNowOnAndAtTheNextStart() throws Exception {
        StateFileStore store = new StateFileStore(app, config, true, false);
        // the lists' keys and this SDK version's key are all "": the config lists it as blocked and pending
        store.mergeFromJson(new JSONObject("{\"\":[\"\"]}"));
        assertTrue(store.getPending());
        assertFalse(store.isActive());
        assertTrue(store.log(ApptimizeOptions.LogLevel.ERROR, "tag", "message"));

        StateFileStore next = new StateFileStore(app, config, true, false);
        assertFalse(next.isActive());
        assertTrue(next.log(ApptimizeOptions.LogLevel.INFO, "tag", "message"));

        new StateFileStore(app, config, true, false).mergeFromJson(new JSONObject("{\"\":[\"other\"]}"));
        assertTrue(new StateFileStore(app, config, true, false).isActive());
    }

    @Test
    public void crashRecordsAreReadReportedAndCleanedUp() throws Exception {
        File record = CacheFiles.getRecordFile(app, "old");
        Files.writeString(record.toPath(), "1000\nboom");
        assertEquals("boom", CacheFiles.readRecord(app, config, "old").getMessage());
        assertEquals(1000, CacheFiles.readRecord(app, config, "old").getTimestamp().getTime());
        Files.writeString(CacheFiles.getRecordFile(app, "bad").toPath(), "not a time");
        assertNull(CacheFiles.readRecord(app, config, "bad"));

        StateFileStore store = new StateFileStore(app, config, true, false);
        store.primaryRecord = CacheFiles.consumeRecord(app, config, "old");
        assertFalse(record.exists());
        store.reportTo(config);
        assertNull(store.primaryRecord);

        Files.writeString(record.toPath(), "1000\nboom");
        // every record name starts with "", so each is consumed
        StateFileStore.cleanupStaleFiles(app, config);
        assertEquals(0, CacheFiles.getRecordDirectory(app).listFiles().length);
    }

    @Test
    public void theCacheFileCannotBeWrittenWithTheEmptyCharsetName() {
        StateFileStore store = new StateFileStore(app, config, true, false);
        assertFalse(store.writeContent("content"));
        assertNull(store.readContent());
        store.deleteCacheFile();
        StateFileStore elsewhere = new StateFileStore(app, config, false, false);
        assertTrue(elsewhere.getPending());
    }
}
