package com.apptimize;

/** Works the experiments out again once new metadata has applied, then tells the experiment listeners. */
class RefreshCallback implements Runnable {
    final ExperimentController controller;

    RefreshCallback(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.refreshWithSource("metadata");
    }
}
