/*
 * A static factory for gap records; each call returns a new GapEvent.
 */
package com.apptimize;

/** Makes gap records. */
final class GapEventFactory {
    private GapEventFactory() {
    }

    static GapEvent newGapEvent() {
        return new GapEvent();
    }
}
