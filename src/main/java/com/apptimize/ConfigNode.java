package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A node of an experiment configuration's tree: visited by keys, walked with its children. */
interface ConfigNode {
    /** @return whether the key visited this node; only an experiment configuration takes visits */
    default boolean acceptVisitor(Key key) {
        return false;
    }

    default List<ConfigNode> getAllConfigs() {
        return Collections.emptyList();
    }

    /** Lets the key visit this node. */
    default void add(Key key) {
        acceptVisitor(key);
    }
}
