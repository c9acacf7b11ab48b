package com.apptimize;

import android.view.View;

/** Follows a page's view in the current activity. */
final class PageViewTask extends ActivityCallback {
    PageViewTask(ViewEventManager owner, PageRef page, View view) {
        super(owner, page, view);
    }
}
