package com.apptimize;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** The followed activities, pages or objects: each one's visual state or, where it has none, its bindings; weakly held if asked. */
final class ViewMap<K> {
    private final Map<K, StyleConsumer> states;
    private final Map<K, List<BindingList>> bindings;

    ViewMap(boolean weak) {
        states = weak ? new WeakHashMap<>() : new HashMap<>();
        bindings = weak ? new WeakHashMap<>() : new HashMap<>();
    }

    StyleConsumer get(K key) {
        return states.get(key);
    }

    void put(K key, StyleConsumer state) {
        states.put(key, state);
    }

    void put(K key, List<BindingList> list) {
        bindings.put(key, list);
    }

    /** The key's bindings: its state's, else its own, else null. */
    List<BindingList> find(K key) {
        StyleConsumer state = states.get(key);
        return state != null ? state.getBindings() : bindings.get(key);
    }

    Collection<StyleConsumer> values() {
        return states.values();
    }

    Set<K> keys() {
        Set<K> keys = new HashSet<>(states.keySet());
        keys.addAll(bindings.keySet());
        return keys;
    }

    void remove(K key) {
        states.remove(key);
        bindings.remove(key);
    }
}
