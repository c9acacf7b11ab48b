package com.apptimize;

import java.util.concurrent.Executor;

/** Runs the controller's tasks on its executor. */
class TaskExecutor {
    private final Executor executor;

    TaskExecutor(Executor executor) {
        this.executor = executor;
    }

    void execute(Runnable task) {
        executor.execute(task);
    }
}
