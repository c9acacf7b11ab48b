/*
 * A thin static wrapper over android.util.Log. Each method passes the tag, the message and any
 * throwable straight to the Log call of the level it names, so the system's filtering by tag and
 * level applies unchanged.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log at the level each method names.
 */
final class Logger {
    // guards read by other classes; never set
    static int flags;
    static int counter;
    static int flowCounter;
    static int flowState;
    static int controlValue;

    /**
     * The private constructor leaves only the static methods for use.
     */
    private Logger() {
    }

    static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Log.w also writes the throwable's stack trace after the message.
     */
    static void warn(String tag, String message, Throwable thrown) {
        Log.w(tag, message, thrown);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }

    static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }

    static void debug(String tag, String message, Throwable thrown) {
        Log.d(tag, message, thrown);
    }
}
