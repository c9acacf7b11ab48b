package com.apptimize;

import android.view.View;
import android.view.ViewStub;

import java.util.Map;
import java.util.WeakHashMap;

/** Joins trackers to the app's views: one tracker per view, kept while the view lives, and what the trackers share. */
class Interceptor {
    // guards read by other classes; never set
    static int controlFlag;
    static int mode;

    final ClassLoader classLoader;
    private final HookList hookList;
    private final ActivityTracker2 activityTracker;
    private final ViewWatcher viewWatcher;
    final CacheConfig context;
    private final Map<View, ViewTarget> targets = new WeakHashMap<>();

    Interceptor(ClassLoader classLoader, HookList hookList, ActivityTracker2 activityTracker, ViewWatcher viewWatcher, CacheConfig context) {
        this.classLoader = classLoader;
        this.hookList = hookList;
        this.activityTracker = activityTracker;
        this.viewWatcher = viewWatcher;
        this.context = context;
    }

    HookList getHookList() {
        return hookList;
    }

    ActivityTracker2 getActivityTracker() {
        return activityTracker;
    }

    ViewWatcher getViewWatcher() {
        return viewWatcher;
    }

    /** Placeholders are not tracked: a ViewStub shows nothing and is replaced when it is inflated. */
    boolean shouldTrack(View view) {
        return !(view instanceof ViewStub);
    }

    /** The view's tracker, bound to the parent at the index and started, so that it follows the children added since. */
    ViewTarget createTarget(View view, ViewTracker parent, int index) {
        ViewTarget target = targets.get(view);
        if (target != null) {
            target.bindTarget(parent, index);
        } else {
            target = new ViewTracker(view, parent, index, this);
            targets.put(view, target);
        }
        target.start();
        return target;
    }

    /** The view's tracker, or null. */
    ViewTarget getTarget(View view) {
        return targets.get(view);
    }

    private final EventBus eventBus = new EventBus();

    /** The bus that configurations are walked on for the interceptor's listeners. */
    EventBus getEventBus() {
        return eventBus;
    }
}
