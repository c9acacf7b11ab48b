/*
 * An activity callback that ignores the activity and runs its stored runnable every time it fires.
 * The tracker is only kept as a field.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityListener implements ActivityLifecycleCallback {
    final Runnable runnable;
    final ActivityTracker2 tracker;

    RunnableActivityListener(ActivityTracker2 tracker, Runnable runnable) {
        this.tracker = tracker;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        this.runnable.run();
    }
}
