package com.apptimize;

import java.util.Collections;

/** The results the SDK reports, its metric values and participations, as the dashboard may clear them. */
class ResultsManager {
    private final MetricsStore metrics;

    ResultsManager(MetricsStore metrics) {
        this.metrics = metrics;
    }

    void clear() {
        metrics.replace(Collections.emptyMap(), Collections.emptySet());
    }
}
