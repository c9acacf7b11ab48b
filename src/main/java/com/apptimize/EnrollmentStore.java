package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** When the user was enrolled in each experiment, and in which of its cycles. */
class EnrollmentStore {
    private final Map<Long, Long> times = new HashMap<>();
    private final Map<Long, Integer> cycles = new HashMap<>();

    synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<>(times);
    }

    /** Forgets the experiments the snapshot no longer has. */
    synchronized void retain(ExperimentSnapshot snapshot) {
        times.keySet().retainAll(snapshot.getExperimentIds().values());
        cycles.keySet().retainAll(times.keySet());
    }

    synchronized boolean isEnrolled(long experimentId) {
        return times.containsKey(experimentId);
    }

    /** @return whether this is a new enrollment: the first, or the first in a new cycle */
    synchronized boolean enroll(long experimentId, int cycle) {
        Integer old = cycles.put(experimentId, cycle);
        if (old != null && old == cycle) {
            return false;
        }
        times.put(experimentId, System.currentTimeMillis());
        return true;
    }
}
