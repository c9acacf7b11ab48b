package com.apptimize;

/** After a refresh, tells the experiment listeners what caused it. */
class SourceRunnable implements Runnable {
    final ExperimentController controller;
    private final String source;

    SourceRunnable(ExperimentController controller, String source) {
        this.controller = controller;
        this.source = source;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : controller.eventListeners) {
            listener.onExperimentsChanged(source);
        }
    }
}
