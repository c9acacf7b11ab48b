/*
 * Gives out a new, empty uploaded-batch record on each call.
 */
package com.apptimize;

/** Makes uploaded-batch records. */
final class BatchRecordFactory {
    private BatchRecordFactory() {
    }

    static BatchRecord newBatchRecord() {
        return new BatchRecord();
    }
}
