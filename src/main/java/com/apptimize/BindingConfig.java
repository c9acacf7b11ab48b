package com.apptimize;

import org.json.JSONObject;

/** A binding of an experiment configuration: a view property that the experiment sets, kept as its JSON. */
class BindingConfig implements BindingEntry {
    private final JSONObject json;

    private BindingConfig(JSONObject json) {
        this.json = json;
    }

    static BindingConfig parse(JSONObject json, CacheConfig context) {
        return new BindingConfig(json);
    }

    Object toJson() {
        return json;
    }
}
