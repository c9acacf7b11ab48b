package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Runs the SDK's work for the app's screens on the main thread. */
class ActivityTracker2 {
    // guards read by other classes; never set
    static boolean debug;
    static boolean flag;
    static boolean controlFlag;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<ActivityLifecycleCallback> queue = new ConcurrentLinkedQueue<>();
    private final List<Consumer<Activity>> followers = new CopyOnWriteArrayList<>();
    private volatile Activity current;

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

    /** The follower is told of each activity the tracker follows, as it begins to. */
    void addFollower(Consumer<Activity> follower) {
        followers.add(follower);
    }

    void assertMainThread() {
        checkMainThread("views followed");
    }

    void checkActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("no activity");
        }
    }

    /** The task runs on the main thread with the current activity, after those posted before; without one, it waits for one. */
    void post(ActivityLifecycleCallback task) {
        queue.add(task);
        handler.post(this::flush);
    }

    /** The task runs at once on the main thread with an activity, else as posted. */
    void postNow(Runnable task) {
        if (AppEnvironment.isMainThread() && current != null) {
            task.run();
        } else {
            post(new RunnableActivityListener(this, task));
        }
    }

    /** Runs the posted tasks now, on the main thread with an activity. */
    void flush() {
        ActivityLifecycleCallback task;
        while (AppEnvironment.isMainThread() && current != null && (task = queue.poll()) != null) {
            task.onActivity(current);
        }
    }

    /** The activity is the current one from its resume until it stops. */
    void track(Activity activity) {
        current = activity;
        for (Consumer<Activity> follower : followers) {
            follower.accept(activity);
        }
        flush();
    }

    void untrack(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }
}
