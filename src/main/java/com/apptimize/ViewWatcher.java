package com.apptimize;

/** Records what the tracked views show: the participation in an experiment, a node's event as a count. */
class ViewWatcher {
    private final ExperimentController controller;

    ViewWatcher(ExperimentController controller) {
        this.controller = controller;
    }

    void record(Object event) {
        if (event instanceof Experiment) {
            controller.participate(((Experiment) event).getId());
        } else if (event instanceof String) {
            controller.trackIncrement((String) event);
        }
    }

    ViewWatcher(ViewEventManager owner) {
        this(owner.controller);
    }
}
