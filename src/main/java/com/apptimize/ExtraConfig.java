package com.apptimize;

import org.json.JSONObject;

/** Further settings of an experiment configuration, kept as its JSON. */
class ExtraConfig implements ConfigNode {
    private final JSONObject json;

    private ExtraConfig(JSONObject json) {
        this.json = json;
    }

    static ExtraConfig parse(JSONObject json, CacheConfig context) {
        return new ExtraConfig(json);
    }

    Object toJson() {
        return json;
    }
}
