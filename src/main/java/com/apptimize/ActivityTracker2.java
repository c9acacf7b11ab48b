package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Runs the SDK's work for the app's screens on the main thread. */
class ActivityTracker2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void execute(Runnable task) {
        handler.post(task);
    }
}
