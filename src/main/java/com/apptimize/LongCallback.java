package com.apptimize;

/** Reads a stored number. */
class LongCallback implements Callback<Long> {
    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }
}
