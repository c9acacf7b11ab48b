package com.apptimize;

/** Build switches: debug turns the debug log file on. */
final class BuildConfig {
    /** Whether LogWriter writes its file; off unless set. */
    static boolean debug;

    private BuildConfig() {
    }

    /** Whether the app's calls of hooked property methods are traced; off unless set. */
    static boolean traceEnabled;
}
