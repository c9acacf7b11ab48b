package com.apptimize;

import java.lang.reflect.Method;

/** The SDK's entry for the engine's hooked calls; a call with no hook index (as on warm-up) does nothing. */
final class HookProbe {
    private HookProbe() {
    }

    /** The hook index, the method, its receiver and argument; the further slots are for arguments no hook here takes. */
    static Object probe(Object index, Object method, Object instance, Object argument, Object a4, Object a5, Object a6, Object a7,
            Object a8, Object a9) {
        return index == null ? null : AgentState.dispatch((Integer) index, (Method) method, instance, argument);
    }
}
