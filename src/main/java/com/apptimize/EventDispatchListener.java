/*
 * Forwards a ViewListener's page events to its ViewEventManager: update() reports the page's new
 * view, reset() its removal, both keyed by the page's reference.
 */
package com.apptimize;

import android.view.View;

/** Follows the pages the app shows and removes. */
final class EventDispatchListener implements ViewListener {
    private final ViewEventManager owner;

    EventDispatchListener(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void update(PageRef ref, View view) {
        owner.onPageViewChanged(ref, view);
    }

    @Override
    public void reset(PageRef ref) {
        owner.onPageRemoved(ref);
    }
}
