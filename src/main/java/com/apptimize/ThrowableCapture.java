/*
 * Provides a RuntimeException by queuing an ExperimentFetchTask that is given this object and a
 * shared AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ThrowableCapture implements ServiceProvider<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    ThrowableCapture(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException get() {
        AtomicReference<RuntimeException> res = new AtomicReference<RuntimeException>();

        // the queued task stores its result in res
        TaskQueue.execute(new ExperimentFetchTask(this, res));

        // Returns whatever the task has stored by the time execute returns, or null if nothing has
        // been stored yet.
        return res.get();
    }

}
