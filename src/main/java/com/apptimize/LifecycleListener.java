package com.apptimize;

import android.app.Activity;

/**
 * Hears the app's activities: the dashboard connection pauses while the app is in the background and resumes in the
 * foreground; the visual engine follows each activity's resume, pause and stop.
 */
class LifecycleListener {
    final ServerCommandHandler owner;
    final ViewEventManager views;

    LifecycleListener(ServerCommandHandler owner) {
        this.owner = owner;
        this.views = null;
    }

    LifecycleListener(ViewEventManager views) {
        this.owner = null;
        this.views = views;
    }

    void onForeground() {
        if (owner != null) {
            owner.setPaused(false);
        }
    }

    void onBackground() {
        if (owner != null) {
            owner.setPaused(true);
        }
    }

    void onResumed(Activity activity) {
        if (views != null) {
            views.onActivityResumed(activity);
        }
    }

    void onPaused(Activity activity) {
        if (views != null) {
            views.onActivityPaused(activity);
        }
    }

    void onStopped(Activity activity) {
        if (views != null) {
            views.onActivityStopped(activity);
        }
    }
}
