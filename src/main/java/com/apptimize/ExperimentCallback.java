package com.apptimize;

/** Works the experiments out again once the user's segments change. */
class ExperimentCallback implements Runnable {
    final ExperimentController controller;

    ExperimentCallback(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.refreshExperiments(java.util.Collections.emptyMap(), java.util.Collections.emptyMap());
    }
}
