/*
 * Turns a bundle's JSON into Experiment objects, one for each JSON object in its experiments
 * array, kept in array order; entries that are not objects are skipped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the experiments of a bundle's JSON; the key is hidden (empty). */
final class ExperimentParser {
    private ExperimentParser() {
    }

    static List<Experiment> parseAll(JSONObject bundle) {
        List<Experiment> experiments = new ArrayList<>();
        JSONArray array = bundle.optJSONArray("");
        // A missing array gives an empty list rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                experiments.add(new Experiment(json));
            }
        }
        return experiments;
    }
}
