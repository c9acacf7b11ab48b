package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Makes tasks that run on the main thread after a delay. */
class TaskScheduler {
    DelayedTask createTask(Runnable task) {
        return new DelayedTask(new Handler(Looper.getMainLooper()), task);
    }
}
