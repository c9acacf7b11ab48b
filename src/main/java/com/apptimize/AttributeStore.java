package com.apptimize;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attributes of each type; a type can be marked changed so that its next update counts as a change.
 * As the source targeting tests attributes in, it has them all.
 */
class AttributeStore implements AttributeSource {
    private final Map<AttributeType, Map<String, Object>> values = new EnumMap<>(AttributeType.class);
    private final Set<AttributeType> changed = EnumSet.noneOf(AttributeType.class);

    synchronized Map<String, Object> getAttributes(AttributeType type) {
        Map<String, Object> map = values.get(type);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    synchronized Map<String, Object> getAttributes(AttributeScope scope) {
        Map<String, Object> merged = new HashMap<>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : values.entrySet()) {
            if (entry.getKey().scope == scope) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    Map<String, Object> getUserAttributes() {
        return getAttributes(AttributeScope.USER);
    }

    Map<String, Object> getDeviceAttributes() {
        return getAttributes(AttributeScope.DEVICE);
    }

    synchronized Object getAttribute(AttributeType type, String key) {
        Map<String, Object> map = values.get(type);
        return map == null ? null : map.get(key);
    }

    /**
     * Sets each attribute of the map; a null value removes it.
     * @return whether an attribute changed, or the type was marked changed
     */
    synchronized boolean update(AttributeType type, Map<String, Object> attributes) {
        Map<String, Object> map = values.computeIfAbsent(type, t -> new HashMap<>());
        boolean result = changed.remove(type);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object old = entry.getValue() == null ? map.remove(entry.getKey()) : map.put(entry.getKey(), entry.getValue());
            result |= !StyleVersionChecker.equal(old, entry.getValue());
        }
        return result;
    }

    synchronized void markChanged(AttributeType type) {
        changed.add(type);
    }

    @Override
    public synchronized boolean has(String name) {
        return getAttributes().containsKey(name);
    }

    @Override
    public synchronized Object get(String name) {
        return getAttributes().get(name);
    }

    @Override
    public synchronized Map<String, Object> getAttributes() {
        Map<String, Object> merged = new HashMap<>();
        for (Map<String, Object> map : values.values()) {
            merged.putAll(map);
        }
        return merged;
    }
}
