package com.apptimize;

/** The record of a jump back in time: the stale record's span and the range of time it goes back over. */
class GapEvent extends SourceType<GapEvent> {
    GapEvent() {
        super(Environment.GAP);
    }

    @Override
    protected GapEvent self() {
        return this;
    }

    GapEvent setStart(long start) {
        return put("start", start);
    }

    GapEvent setEnd(long end) {
        return put("end", end);
    }

    GapEvent setFrom(long from) {
        return put("from", from);
    }

    GapEvent setTo(long to) {
        return put("to", to);
    }
}
