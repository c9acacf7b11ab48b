/*
 * Reads an audience's conditions from a JSON array and writes them back as one, under the key the
 * config holds.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The conditions an experiment configuration's audience must meet; the key is hidden (empty). */
class TargetingConfig {
    private static final String KEY = "";
    private final String key;
    private final List<Condition> conditions;

    TargetingConfig(String key, List<Condition> conditions) {
        this.key = key;
        // getConditions hands out a read-only view of the given list.
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static TargetingConfig parse(JSONObject json, CacheConfig context) {
        return new TargetingConfig(KEY, parseConditions(json, KEY, context));
    }

    static List<Condition> parseConditions(JSONObject json, String key, CacheConfig context) {
        List<Condition> conditions = new ArrayList<>();
        // optJSONArray gives null for a missing or non-array entry, and the loop guard turns that
        // into an empty list, so {} parses to no conditions.
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws on an element that is not an object, so one bad element fails
            // the whole parse.
            conditions.add(Condition.parse(array.getJSONObject(i), context));
        }
        return conditions;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    void writeJson(JSONObject json) {
        // Parsed configs hold the key parse read from, so writing one back keeps its conditions in
        // the same place.
        json.put(key, Condition.toJsonArray(conditions));
    }
}
