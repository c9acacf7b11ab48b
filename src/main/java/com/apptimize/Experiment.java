package com.apptimize;

import org.json.JSONObject;

/** One experiment of a bundle, read from its JSON object; its keys are hidden (empty). */
class Experiment implements ConfigNode {
    private static final String KEY = "";
    private final JSONObject json;

    Experiment(JSONObject json) {
        this.json = json;
    }

    long getId() {
        return json.optLong(KEY);
    }

    /** Adds this experiment to the experiments of the bundle's JSON. */
    void writeJson(JSONObject bundle) {
        bundle.accumulate(KEY, json);
    }
}
