package com.apptimize;

/** Works the experiments out again once new metadata has applied. */
class RefreshCallback implements Runnable {
    final ExperimentController controller;

    RefreshCallback(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.refreshExperiments(java.util.Collections.emptyMap(), java.util.Collections.emptyMap());
    }
}
