package com.apptimize;

/** A task handed to the main thread, with the flag its poster waits on. */
final class WaitingTask {
    final Runnable runnable;
    boolean done;

    WaitingTask(Runnable runnable) {
        this.runnable = runnable;
    }
}
