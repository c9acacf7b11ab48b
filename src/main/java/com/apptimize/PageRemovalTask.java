/*
 * When the callback fires, drops the page from the owner's followed page views; the activity
 * passed in is not consulted.
 */
package com.apptimize;

import android.app.Activity;

/** Stops following a removed page. */
final class PageRemovalTask implements ActivityLifecycleCallback {
    private final ViewEventManager owner;
    private final PageRef page;

    PageRemovalTask(ViewEventManager owner, PageRef page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.pageViews.remove(page);
    }
}
