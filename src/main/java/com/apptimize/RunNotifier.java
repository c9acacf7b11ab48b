/*
 * Defers controller.notifyExperimentRun until this runnable runs, carrying the experiment and
 * whether its run was a new enrollment.
 */
package com.apptimize;

/** Tells the run listener that an experiment ran. */
class RunNotifier implements Runnable {
    final ExperimentController controller;
    private final Experiment experiment;
    private final boolean newEnrollment;

    RunNotifier(ExperimentController controller, Experiment experiment, boolean newEnrollment) {
        this.controller = controller;
        this.experiment = experiment;
        this.newEnrollment = newEnrollment;
    }

    @Override
    public void run() {
        controller.notifyExperimentRun(experiment, newEnrollment);
    }
}
