package com.apptimize;

/** What runs after a refresh that needs nothing more. */
class NoOpRunnable implements Runnable {
    final ExperimentController controller;

    NoOpRunnable(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // a refresh with nothing to do after it
    }
}
