package com.apptimize;

import android.view.View;

import java.util.Collections;

/** Sets a tracker's overrides on its view again each time the view is laid out: the app may have changed them. */
final class ViewChangeListener implements View.OnLayoutChangeListener {
    private final ViewTracker tracker;
    private final View view;

    ViewChangeListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewTracker.applyVariablesOf(tracker, Collections.emptySet());
    }

    /** One listener per tracker and view, so that watching again replaces it. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ViewChangeListener && ((ViewChangeListener) other).tracker == tracker && ((ViewChangeListener) other).view == view;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tracker);
    }
}
