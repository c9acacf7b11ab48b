package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The user's segments, as tag sets by name; its callbacks hear when they change. */
class SegmentRegistry {
    private final Map<String, Set<String>> tagSets = new HashMap<>();
    private final List<ExperimentCallback> callbacks = new CopyOnWriteArrayList<>();
    private final TaskDispatcher preprocessor = new ConfigSource(null);

    synchronized Map<String, Set<String>> getTagSetMap() {
        return Collections.unmodifiableMap(new HashMap<>(tagSets));
    }

    void addCallback(ExperimentCallback callback) {
        callbacks.add(callback);
    }

    /** Runs before new metadata applies. */
    TaskDispatcher getPreprocessor() {
        return preprocessor;
    }
}
