package com.apptimize;

/** An experiment of a configuration the dashboard previews, as the records sent back report it. */
class TrackedResult {
    private final Experiment experiment;

    TrackedResult(Experiment experiment) {
        this.experiment = experiment;
    }

    Long getId() {
        return experiment.getId();
    }

    Experiment getExperiment() {
        return experiment;
    }
}
