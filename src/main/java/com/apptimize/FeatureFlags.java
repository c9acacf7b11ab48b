package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Whether each experiment is on for this user, by experiment name, as the last applied metadata decided. */
class FeatureFlags {
    private final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    Map<String, Boolean> getFlags() {
        return flags;
    }

    void setFlags(Map<String, Boolean> newFlags) {
        flags.clear();
        flags.putAll(newFlags);
    }
}
