package com.apptimize;

import java.util.Date;

/** A record the SDK left in a file: when, and an optional message. */
class StoredRecord {
    private final Date timestamp;
    private final String message;

    StoredRecord(Date timestamp, String message) {
        this.timestamp = timestamp;
        this.message = message;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getMessage() {
        return message;
    }
}
