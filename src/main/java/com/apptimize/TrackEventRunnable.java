/*
 * Tracks the owner's event value through Apptimize.core, logging a warning and doing nothing when
 * the SDK is not set up or no event name was given.
 */
package com.apptimize;

/** Tracks the event's value, once the SDK is set up. */
class TrackEventRunnable implements Runnable {
    final EventTrackTask owner;

    TrackEventRunnable(EventTrackTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Read once, so the null check and the call use the same instance.
        VariantFactory core = Apptimize.core;
        if (core == null) {
            Logger.warn(Apptimize.logTag, "Not set up");
            return;
        }
        if (owner.eventName == null) {
            Logger.warn(Apptimize.logTag, "No name given");
            return;
        }
        core.trackMetricValue(owner.eventName, owner.value);
    }
}
