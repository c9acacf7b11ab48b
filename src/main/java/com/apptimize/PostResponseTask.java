/*
 * Runs EventSyncManager.callRunOnHandlerThread for its manager and then passes the posted entries
 * and the connection to uploadBatch, in that order.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostResponseTask implements Runnable {
    final HttpURLConnection connection;
    final EventSyncManager manager;
    final List postedEntries;

    PostResponseTask(EventSyncManager manager, List postedEntries, HttpURLConnection connection) {
        this.manager = manager;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override // java.lang.Runnable
    public void run() {
        EventSyncManager.callRunOnHandlerThread(this.manager);
        this.manager.uploadBatch(this.postedEntries, this.connection);
    }
}
