package com.apptimize;

import java.util.HashMap;

/** One attribute to set, as the map that updateAttributes takes. */
class AttributeUpdate extends HashMap<String, Object> {
    final ExperimentController owner;

    AttributeUpdate(ExperimentController owner, String key, Object value) {
        this.owner = owner;
        put(key, value);
    }
}
