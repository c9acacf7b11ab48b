package com.apptimize;

/** How a record is kept: FLUSH writes the store to storage after it, BUFFER leaves it in memory. */
enum RecordType {
    BUFFER, FLUSH
}
