package com.apptimize;

import java.util.ArrayList;

/** Collects what a walk of the configuration delivers into the list. */
class BindingCollector extends EventListener<BindingEntry, Boolean> {
    final ExperimentConfig owner;
    private final ArrayList<BindingEntry> list;

    BindingCollector(ExperimentConfig owner, ArrayList<BindingEntry> list) {
        super(BindingEntry.class, false);
        this.owner = owner;
        this.list = list;
    }

    @Override
    protected Boolean matches(BindingEntry node) {
        return list.add(node);
    }
}
