package com.apptimize;

import android.view.ViewTreeObserver;

/** A layout of a followed view tree has its views walked again. */
final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ViewEventManager owner;

    LayoutChangeListener(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.scheduleRefresh();
    }
}
