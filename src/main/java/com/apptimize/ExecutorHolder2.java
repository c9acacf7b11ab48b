package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;

/** One of the SDK's worker threads, with the attribute database it keeps its data in. */
class ExecutorHolder2 {
    private final AttributeDatabase database;
    private final HandlerThread executor;

    ExecutorHolder2(AttributeDatabase database) {
        this.database = database;
        this.executor = new HandlerThread(ExecutorHolder2.class.getSimpleName());
    }

    AttributeDatabase getDatabase() {
        return database;
    }

    HandlerThread getExecutor() {
        return executor;
    }

    /** Runs the task on the worker thread, which must have been started. */
    void execute(Runnable task) {
        new Handler(executor.getLooper()).post(task);
    }
}
