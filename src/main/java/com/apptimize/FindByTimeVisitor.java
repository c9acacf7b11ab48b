/*
 * Scans a configuration's filter list for the experiment whose id equals the given one and stores
 * it in the reference passed in. The boolean result says whether a match was found.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the experiment with the given id among a configuration's experiments. */
class FindByTimeVisitor implements Key {
    final ExperimentConfig owner;
    private final long id;
    private final AtomicReference<Experiment> result;

    FindByTimeVisitor(ExperimentConfig owner, long id, AtomicReference<Experiment> result) {
        this.owner = owner;
        this.id = id;
        this.result = result;
    }

    @Override
    public boolean visit(ExperimentConfig config) {
        for (Experiment experiment : config.getFilterList()) {
            // The scan stops at the first match, so a later experiment with the same id is never
            // stored. With no match the reference keeps what it held.
            if (experiment.getId() == id) {
                result.set(experiment);
                return true;
            }
        }
        return false;
    }
}
