/*
 * Static factory returning a new quota record on each call.
 */
package com.apptimize;

/** Makes quota records. */
final class QuotaEventFactory {
    private QuotaEventFactory() {
    }

    static QuotaEvent newQuotaEvent() {
        return new QuotaEvent();
    }
}
