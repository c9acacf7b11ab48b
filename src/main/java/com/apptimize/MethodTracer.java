package com.apptimize;

import java.lang.reflect.Method;

/** Traces the app's calls of hooked property methods (when BuildConfig.traceEnabled is on). */
final class MethodTracer {
    private MethodTracer() {
    }

    static void trace(PropertyMethod<?, ?, ?> property, Method method) {
        Logger.debug("MethodTracer", property.getName() + " set through " + method);
    }
}
