/*
 * Listens for Experiment values and answers whether an experiment's id is in a fixed id set;
 * passes unboxes the value held by the EventListener base.
 */
package com.apptimize;

import java.util.Set;

public class IdSetFilter extends EventListener<Experiment, Boolean> {
    /**
     * Kept by reference, so later changes to the caller's set affect matches and hasIds.
     */
    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(Experiment.class, false);
        this.ids = ids;
    }

    public boolean passes() {
        return getValue().booleanValue();
    }

    public boolean hasIds() {
        return !this.ids.isEmpty();
    }

    @Override // com.apptimize.EventListener
    protected Boolean matches(Experiment experiment) {
        return Boolean.valueOf(this.ids.contains(experiment.getId()));
    }
}
