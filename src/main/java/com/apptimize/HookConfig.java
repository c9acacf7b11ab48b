package com.apptimize;

import org.json.JSONObject;

/** A method hook that an experiment configuration asks for, kept as its JSON. */
class HookConfig implements ConfigNode {
    private final JSONObject json;

    private HookConfig(JSONObject json) {
        this.json = json;
    }

    static HookConfig parse(JSONObject json, CacheConfig context) {
        return new HookConfig(json);
    }

    Object toJson() {
        return json;
    }
}
