package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A copy of the metric values and participations at one version of the metrics store. */
class ReportStats {
    private final Map<String, Double> metrics;
    private final Set<Long> participations;
    private final long version;

    ReportStats(Map<String, Double> metrics, Set<Long> participations, long version) {
        this.metrics = new HashMap<>(metrics);
        this.participations = new HashSet<>(participations);
        this.version = version;
    }

    Map<String, Double> getMetrics() {
        return metrics;
    }

    /** Mutable, so that applying metadata can drop the experiments it no longer has. */
    Set<Long> getParticipations() {
        return participations;
    }

    long getVersion() {
        return version;
    }
}
