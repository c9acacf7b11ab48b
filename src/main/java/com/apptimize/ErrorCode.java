package com.apptimize;

/** What an error report is about. */
enum ErrorCode {
    ATTRIBUTE_SERIALIZATION
}
