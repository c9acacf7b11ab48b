package com.apptimize;

/** Experiments worked out again refresh the followed views. */
final class ExperimentChangeListener implements ExperimentListener {
    final ViewEventManager owner;

    ExperimentChangeListener(ViewEventManager owner) {
        this.owner = owner;
    }

    @Override
    public void onExperimentsChanged(String source) {
        owner.refreshAll();
    }
}
