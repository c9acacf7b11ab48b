/*
 * Holds metric values and experiment participations under one lock, with a version that counts
 * changes so a report snapshot can later be marked sent; once stopped, every setter leaves both
 * data and version untouched.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Metric values and the experiments participated in, with a version that each change raises. */
class MetricsStore {
    private final Map<String, Double> metrics = new HashMap<>();
    private final Set<Long> participations = new HashSet<>();
    private long version;
    /**
     * The highest snapshot version marked sent; Math.max keeps it from moving back when an older
     * snapshot is marked after a newer one.
     */
    private long sentVersion;
    private boolean stopped;

    synchronized ReportStats snapshot() {
        return new ReportStats(metrics, participations, version);
    }

    synchronized void setValue(String name, double value) {
        change(() -> metrics.put(name, value));
    }

    synchronized void addValue(String name, double value) {
        // merge adds to an existing value or stores the value for a new name, e.g. 2.0 then
        // addValue 3.0 gives 5.0.
        change(() -> metrics.merge(name, value, Double::sum));
    }

    synchronized void recordParticipation(long experimentId) {
        change(() -> participations.add(experimentId));
    }

    /** Takes the values and participations a refresh kept. */
    synchronized void replace(Map<String, Double> newMetrics, Set<Long> newParticipations) {
        change(() -> {
            metrics.clear();
            metrics.putAll(newMetrics);
            participations.clear();
            participations.addAll(newParticipations);
        });
    }

    synchronized void markSent(ReportStats stats) {
        sentVersion = Math.max(sentVersion, stats.getVersion());
    }

    synchronized long getSentVersion() {
        return sentVersion;
    }

    /** No change is taken after this. */
    synchronized void stop() {
        stopped = true;
    }

    /**
     * Callers already hold the lock, so each change and its version bump happen together.
     */
    private void change(Runnable change) {
        if (!stopped) {
            change.run();
            version++;
        }
    }
}
