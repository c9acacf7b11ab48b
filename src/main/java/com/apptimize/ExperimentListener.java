package com.apptimize;

/** Hears that the experiments were worked out again, and why. */
interface ExperimentListener {
    void onExperimentsChanged(String source);
}
