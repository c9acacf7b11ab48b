package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Posted to the handler thread behind the tasks there: it releases the latch a caller waits on. */
class LatchReleaseTask implements Runnable {
    private final CountDownLatch latch;

    LatchReleaseTask(EventSyncManager manager, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
