package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Follows a laid-out object: with a visual state where its activity is enabled, else with its bindings only. */
final class ObjectLayoutTask implements ActivityLifecycleCallback {
    private final ViewEventManager owner;
    private final Object object;
    private final View view;
    private final Integer id;

    ObjectLayoutTask(ViewEventManager owner, Object object, View view, Integer id) {
        this.owner = owner;
        this.object = object;
        this.view = view;
        this.id = id;
    }

    @Override
    public void onActivity(Activity activity) {
        if (Boolean.TRUE.equals(owner.activityRefs.get(object))) {
            owner.attachLayoutListeners(owner.getObjectState(object, view, id), view);
        } else {
            owner.getObjectBindings(object, id);
            owner.attachLayoutListeners(null, view);
        }
    }
}
