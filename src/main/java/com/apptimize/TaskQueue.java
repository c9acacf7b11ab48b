package com.apptimize;

/** Runs a task now, in turn with the SDK's other work, so that the caller can read what it set. */
final class TaskQueue {
    private TaskQueue() {
    }

    static void execute(Runnable task) {
        MainThreadRunner.execute(task);
    }
}
