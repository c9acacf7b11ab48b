package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Follows the resumed activity: with a visual state where it is enabled, else with its bindings only. */
final class ActivityResumedTask implements ActivityLifecycleCallback {
    private final ViewEventManager owner;

    ActivityResumedTask(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (owner.isEnabledFor(activity)) {
            owner.attachLayoutListeners(owner.getActivityState(activity), root);
        } else {
            owner.getActivityBindings(activity);
            owner.attachLayoutListeners(null, root);
        }
    }
}
