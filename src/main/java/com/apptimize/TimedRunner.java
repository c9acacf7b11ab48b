package com.apptimize;

/** A runner whose tasks, each a TimestampedRunnable, stamp when the last of them started. */
class TimedRunner {
    /** When the last task started, in milliseconds; guarded by this. */
    long lastTime;
}
