/*
 * A runnable that, when run, asks the controller to fetch its metadata again.
 */
package com.apptimize;

/** Fetches the metadata again. */
class FlushTask implements Runnable {
    final ExperimentController controller;

    FlushTask(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.fetchMetadata();
    }
}
