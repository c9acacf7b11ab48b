/*
 * Tests that two hook installers fail without throwing under Robolectric: each must log exactly
 * one entry under its own tag and register no hook with HookEngine.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import hookengine.HookEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /**
     * Fails the test unless the tag has exactly one log entry, then returns that entry.
     */
    private static ShadowLog.LogItem onlyLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    public void hookReportsTheEntryFieldNamedEmptyAndTheEngineGetsNothing() throws Exception {
        // Hooking ViewGroup.addView(View) reports a NoSuchFieldException in the log message
        // instead of throwing it.
        new ReflectionHook(HookEngine.class, new CacheConfig()).hook(ViewGroup.class.getMethod("addView", View.class), 0, true);
        assertTrue(onlyLog("ReflectionHook").msg.contains("NoSuchFieldException"));
        assertTrue(HookEngine.hooks.isEmpty());
    }

    @Test
    public void viewGroupHooksFindsNoChildMethodNamedEmptyAndLogsIt() {
        // Only building ViewGroupHooks is enough for the lookup to fail, and the error is logged
        // as a NoSuchMethodException.
        new ViewGroupHooks(new Interceptor(null, new HookList(), new ActivityTracker2(), null, new CacheConfig()));
        assertTrue(onlyLog("ViewGroupHooks").throwable instanceof NoSuchMethodException);
        assertTrue(HookEngine.hooks.isEmpty());
    }
}
