package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Holds the event log's executor while a sync runs, until completeSync() releases the latch. */
class SyncWaitTask implements Runnable {
    private final CountDownLatch latch;

    SyncWaitTask(EventSyncManager manager, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
