package com.apptimize;

/** The record that the quota of pending records was reached; later records are dropped. */
class QuotaEvent extends SourceType<QuotaEvent> {
    QuotaEvent() {
        super(Environment.QUOTA);
    }

    @Override
    protected QuotaEvent self() {
        return this;
    }

    QuotaEvent setCount(int count) {
        return put("count", count);
    }
}
