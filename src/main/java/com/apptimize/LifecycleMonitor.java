/*
 * Counts started activities to tell when the app comes to the foreground and when it goes to the
 * background. It passes each activity's resume, pause and stop on to every listener. Registering
 * with the Application in the constructor is what makes these callbacks arrive. The listeners sit
 * in a copy-on-write list, so a listener can be added while a callback is looping over them.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each activity's resume, pause and stop, and when the app comes to the foreground (its first
 * activity starts) and leaves it (its last stops).
 */
class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The number of activities started and not yet stopped. Android delivers these callbacks on
     * the main thread.
     */
    private int started;

    LifecycleMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count. Going from 0 to 1 fires onForeground once; a
        // second activity starting (1 to 2) fires nothing.
        if (started++ == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stop reaches the listeners before the count drops, so they see the last activity's
        // stop before onBackground.
        for (LifecycleListener listener : listeners) {
            listener.onStopped(activity);
        }
        // The pre-decrement tests the new count. Only going from 1 to 0 fires onBackground, so
        // stopping one of two activities stays silent.
        if (--started == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onPaused(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
