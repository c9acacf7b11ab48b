package com.apptimize;

/** The record of an uploaded batch: the server's time and the sequence numbers the batch spans. */
class BatchRecord extends SourceType<BatchRecord> {
    BatchRecord() {
        super(Environment.BATCH);
    }

    @Override
    protected BatchRecord self() {
        return this;
    }

    BatchRecord setServerTime(long serverTime) {
        return put("serverTime", serverTime);
    }

    BatchRecord setFirstSequence(long sequence) {
        return put("firstSequence", sequence);
    }

    BatchRecord setLastSequence(long sequence) {
        return put("lastSequence", sequence);
    }
}
