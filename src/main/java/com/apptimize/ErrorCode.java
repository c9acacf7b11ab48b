package com.apptimize;

/** What an error report is about. */
enum ErrorCode {
    ATTRIBUTE_SERIALIZATION, CRASH_REPORT, SDK_DISABLED, RUN_EXPERIMENT, VARIABLE_MISMATCH
}
