/*
 * Calls every LogWriter entry point once with BuildConfig.debug on and once with it off, then
 * reads what was logged under the "LogWriter" tag through Robolectric's ShadowLog. writeEach calls
 * init before enable and ends with disable. tearDown resets the global debug flag and disables the
 * writer, so the next test starts from the same static state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    @After
    public void tearDown() {
        BuildConfig.debug = false;
        LogWriter.disable();
    }

    private static void writeEach() {
        LogWriter.init(new CacheConfig(), RuntimeEnvironment.getApplication());
        LogWriter.enable();
        LogWriter.logMessage("message");
        LogWriter.logKeyValue("key", "value");
        LogWriter.logValue("name", 1);
        LogWriter.logList("list", List.of(new ExperimentBundle(List.of(), List.of())));
        LogWriter.disable();
    }

    @Test
    public void withDebugOnEachEntryTriesToOpenTheFileNamedEmptyWhichIsTheFilesFolder() {
        BuildConfig.debug = true;
        writeEach();
        // logKeyValue and logValue skip a value holding their marker "", which every value does; logMessage, logList
        // and disable each try to open the log file, named "" and so the files folder itself, which cannot be written
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LogWriter");
        // Three attempts, each logging the folder path at INFO and then a FileNotFoundException at
        // ERROR, give six entries in pairs.
        assertEquals(6, logs.size());
        for (int i = 0; i < 6; i += 2) {
            assertEquals(Log.INFO, logs.get(i).type);
            assertEquals(dir.getAbsolutePath(), logs.get(i).msg);
            assertEquals(Log.ERROR, logs.get(i + 1).type);
            assertTrue(logs.get(i + 1).throwable instanceof FileNotFoundException);
        }
        // The failed opens leave the files folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void withDebugOffNothingIsTried() {
        writeEach();
        // With debug off, none of the same calls logs anything under the tag.
        assertTrue(ShadowLog.getLogsForTag("LogWriter").isEmpty());
    }
}
