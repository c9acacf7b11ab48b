package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** The conditions under which an experiment configuration's actions apply; the key is hidden (empty). */
class ActionConfig extends TargetingConfig {
    private static final String KEY = "";

    private ActionConfig(List<Condition> conditions) {
        super(KEY, conditions);
    }

    static ActionConfig parse(JSONObject json, CacheConfig context) {
        return new ActionConfig(parseConditions(json, KEY, context));
    }
}
