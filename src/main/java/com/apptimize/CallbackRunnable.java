package com.apptimize;

/** Runs, on the main thread, the tasks other threads are waiting on. */
class CallbackRunnable implements Runnable {
    final MainThreadRunner owner;

    CallbackRunnable(MainThreadRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainWaitingTasks();
    }
}
