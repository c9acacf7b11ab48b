/*
 * A Runnable holding an event name and a numeric value; running it passes a TrackEventRunnable
 * built from itself to MainThreadRunner.execute.
 */
package com.apptimize;

final class EventTrackTask implements Runnable {

    final String eventName;
    final double value;

    EventTrackTask(String eventName, double value) {
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run() {
        MainThreadRunner.execute(new TrackEventRunnable(this));
    }
}
