package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Runs the SDK's work for the app's screens on the main thread. */
class ActivityTracker2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void execute(Runnable task) {
        handler.post(task);
    }

    void post(Runnable task) {
        execute(task);
    }

    /** Views' values are set on the main thread only. */
    void beforeApply() {
        checkMainThread("values applied");
    }

    /** Views are described for the dashboard on the main thread only. */
    void beforeSnapshot() {
        checkMainThread("views described");
    }

    private static void checkMainThread(String what) {
        if (!AppEnvironment.isMainThread()) {
            throw new IllegalStateException(what + " off the main thread");
        }
    }

    /** Has the listener told of each layout of the view, in place of an equal one told before. */
    void watch(android.view.View view, ViewChangeListener listener) {
        view.removeOnLayoutChangeListener(listener);
        view.addOnLayoutChangeListener(listener);
    }
}
