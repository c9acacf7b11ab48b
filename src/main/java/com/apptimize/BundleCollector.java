package com.apptimize;

import java.util.ArrayList;

/** Collects what a walk of the configuration delivers into the list. */
class BundleCollector extends EventListener<FilterConfig, Boolean> {
    final ExperimentConfig owner;
    private final ArrayList<ExperimentBundle> list;

    BundleCollector(ExperimentConfig owner, ArrayList<ExperimentBundle> list) {
        super(FilterConfig.class, false);
        this.owner = owner;
        this.list = list;
    }

    @Override
    protected Boolean matches(FilterConfig node) {
        return list.addAll(node.getBundles());
    }
}
