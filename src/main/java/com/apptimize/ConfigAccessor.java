package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Gives access to the tag sets of a SegmentRegistry.
 */
public class ConfigAccessor {

    final SegmentRegistry registry;

    /**
     * Instantiates a new config accessor.
     *
     * @param registry the registry holding the tag sets
     */
    public ConfigAccessor(SegmentRegistry registry) {
        this.registry = registry;
    }

    /**
     * Gets the tag sets.
     *
     * @return the tag sets
     */
    public Map<String, Set<String>> getTagSets() {
        return registry.getTagSetMap();
    }
}
