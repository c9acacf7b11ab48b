package com.apptimize;

/** A visitor of experiment configurations. */
interface Key {
    /** @return whether the visit found what it looks for */
    boolean visit(ExperimentConfig config);
}
