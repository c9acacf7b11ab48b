package com.apptimize;

import android.view.ViewTreeObserver;

/** A scroll of a followed view tree commits the dashboard session. */
final class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ViewEventManager owner;

    ScrollChangeListener(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollChanged() {
        owner.flushPending();
    }
}
