package com.apptimize;

/** Reports the SDK's errors by logging each with its code. */
class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    void report(ErrorCode code, Object details) {
        Logger.error(TAG, code + ": " + details);
    }
}
