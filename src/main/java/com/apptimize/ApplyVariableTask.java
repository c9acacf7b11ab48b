package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/** Sets a tracker's override of one property on its view again, after the app set the property. */
final class ApplyVariableTask implements Runnable {
    final ViewTracker tracker;
    final PropertyMethod<?, ?, ?> property;
    final View view;

    ApplyVariableTask(ViewTracker tracker, PropertyMethod<?, ?, ?> property, View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        Set<PropertyMethod<?, ?, ?>> others = new HashSet<>(tracker.valueOverrides.keySet());
        others.remove(property);
        ViewTracker.applyVariablesOf(tracker, others);
    }
}
