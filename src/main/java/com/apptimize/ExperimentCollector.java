package com.apptimize;

import java.util.ArrayList;

/** Collects what a walk of the configuration delivers into the list. */
class ExperimentCollector extends EventListener<Experiment, Boolean> {
    final ExperimentConfig owner;
    private final ArrayList<Experiment> list;

    ExperimentCollector(ExperimentConfig owner, ArrayList<Experiment> list) {
        super(Experiment.class, false);
        this.owner = owner;
        this.list = list;
    }

    @Override
    protected Boolean matches(Experiment node) {
        return list.add(node);
    }
}
