package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** One of the SDK's worker threads, with the attribute database it keeps its data in. */
class ExecutorHolder2 {
    private final AttributeDatabase database;
    private final List<Runnable> early = new ArrayList<>();
    private final HandlerThread thread = new HandlerThread(ExecutorHolder2.class.getSimpleName()) {
        @Override
        protected void onLooperPrepared() {
            synchronized (early) {
                for (Runnable task : early) {
                    new Handler(getLooper()).post(task);
                }
                early.clear();
            }
        }
    };

    ExecutorHolder2(AttributeDatabase database) {
        this.database = database;
    }

    AttributeDatabase getDatabase() {
        return database;
    }

    HandlerThread getExecutor() {
        return thread;
    }

    /** Runs the task on the worker thread; a task given before the thread starts runs once it has. */
    void execute(Runnable task) {
        synchronized (early) {
            Looper looper = thread.getLooper();
            if (looper == null) {
                early.add(task);
                return;
            }
            new Handler(looper).post(task);
        }
    }
}
