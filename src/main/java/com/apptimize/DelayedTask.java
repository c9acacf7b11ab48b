package com.apptimize;

import android.os.Handler;

/** A task run once after a delay; scheduling it again replaces the run still to come. */
class DelayedTask {
    private final Handler handler;
    private final Runnable task;

    DelayedTask(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    void schedule(long delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }
}
