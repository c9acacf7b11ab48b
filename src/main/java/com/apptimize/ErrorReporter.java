/*
 * Turns the SDK's error reports and tracked events into log lines: errors at error level, tracked
 * events at info, plain messages as warnings; nothing is sent elsewhere.
 */
package com.apptimize;

import java.util.Map;

/** Reports the SDK's errors and events of note by logging each with its code. */
class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    void report(ErrorCode code, Object details) {
        Logger.error(TAG, code + ": " + details);
    }

    void report(ErrorCode code) {
        Logger.error(TAG, String.valueOf(code));
    }

    void reportWithDetails(ErrorCode code, Map<String, Object> details) {
        // The details map is logged through its toString(), like any other details object.
        report(code, details);
    }

    void track(EventType type, Object event) {
        Logger.info(TAG, type + ": " + event);
    }

    void logError(String tag, String message, String details) {
        Logger.error(tag, message + ": " + details);
    }

    void logMessage(String message) {
        Logger.warn(TAG, message);
    }
}
