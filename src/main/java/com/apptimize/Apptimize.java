package com.apptimize;

/** The SDK's entry point. */
public final class Apptimize {
    private Apptimize() {
    }

    /** Hears each experiment that runs for the user. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    /** Hears that the experiments were worked out after new metadata or attributes. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
