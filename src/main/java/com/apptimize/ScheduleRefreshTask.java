package com.apptimize;

import android.app.Activity;

/** Walks every followed view tree again with the styles it has. */
final class ScheduleRefreshTask implements ActivityLifecycleCallback {
    private final ViewEventManager owner;

    ScheduleRefreshTask(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        for (StyleConsumer state : owner.getAllStates()) {
            state.setProvider(owner.providerFactory);
        }
    }
}
