package com.apptimize;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;

/** Readies the runtime for a hook: the engine writes the hooked method's entry through the method's entry field. */
final class HookEnvironment {
    // the entry field's name: hidden, so empty
    private static final String ENTRY_FIELD = "";

    private HookEnvironment() {
    }

    /** Opens the entry field; throws when the runtime has no such field or will not open it. */
    static void prepare(CacheConfig context) throws NoSuchFieldException, IllegalAccessException {
        Field entry = Executable.class.getDeclaredField(ENTRY_FIELD);
        entry.setAccessible(true);
    }
}
