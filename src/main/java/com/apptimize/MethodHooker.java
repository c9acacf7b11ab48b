package com.apptimize;

import java.lang.reflect.Method;

/** Hooks methods through a method-hooking engine: a hooked method's calls go to the hook registered under its index. */
interface MethodHooker {
    /** Whether the engine is there and takes hooks; failures are reported. */
    boolean checkAvailable(boolean enabled);

    boolean isEnabled();

    void hook(Method method, int hookIndex, boolean enabled);
}
