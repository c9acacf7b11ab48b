/*
 * Groups a list of experiments with a list of experiment events and converts such groups to and
 * from JSON. fromJson parses the experiments through ExperimentParser and the events from one
 * array key. writeJson puts the events under a key from the same table and then lets each
 * experiment write into the same object. The static list helpers map these conversions over JSON
 * arrays and bundle lists, and collectExperiments flattens the experiments of every bundle in
 * order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentBundle {
    public final List<Experiment> experiments;
    public final List<ExperimentEvent> events;
    public static boolean interrupted;

    public ExperimentBundle(List<Experiment> experiments, List<ExperimentEvent> events) {
        // Both lists are stored as unmodifiable views, so the bundle cannot change them but later
        // changes to the caller's lists still show through.
        this.experiments = Collections.unmodifiableList(experiments);
        this.events = Collections.unmodifiableList(events);
    }

    private static final String[] jsonKeys;

    public static ExperimentBundle fromJson(JSONObject json) {
        List<Experiment> parsed = ExperimentParser.parseAll(json);
        List<ExperimentEvent> evts = ExperimentEvent.fromJsonArray(json.getJSONArray(jsonKeys[1]));
        return new ExperimentBundle(parsed, evts);
    }

    public void writeJson(JSONObject json) {
        // The static flag is read once on entry; if it was set, the loop stops after the first
        // experiment has written itself.
        boolean isInterrupted = interrupted;
        json.put(jsonKeys[0], ExperimentEvent.toJsonArray(this.events));
        for (Experiment e : this.experiments) {
            e.writeJson(json);
            if (isInterrupted) {
                return;
            }
        }
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        this.writeJson(res);
        return res;
    }

    public static List<ExperimentBundle> fromJsonArray(JSONArray arr) {
        // As in writeJson, a set flag on entry means only the first bundle is parsed, so an array
        // of three objects yields a one-element list.
        boolean isInterrupted = interrupted;
        List<ExperimentBundle> res = new ArrayList();
        int i = 0;
        while (i < arr.length()) {
            res.add(fromJson(arr.getJSONObject(i)));
            i++;
            if (isInterrupted) {
                return res;
            }
        }
        return res;
    }

    public static JSONArray toJsonArray(List<ExperimentBundle> bundles) {
        boolean isInterrupted = interrupted;
        JSONArray res = new JSONArray();
        for (ExperimentBundle b : bundles) {
            res.put(b.toJson());
            if (isInterrupted) {
                return res;
            }
        }
        return res;
    }

    /**
     * Keeps the bundle order and each bundle's experiment order; an empty bundle list gives an
     * empty result.
     */
    public static List<Experiment> collectExperiments(List<ExperimentBundle> bundles) {
        boolean isInterrupted = interrupted;
        List<Experiment> res = new ArrayList();
        for (ExperimentBundle bundle : bundles) {
            res.addAll(bundle.experiments);
            if (isInterrupted) {
                return res;
            }
        }
        return res;
    }

    static {
        String[] tmp = new String[2];
        jsonKeys = tmp;
        tmp[0] = "";
        tmp[1] = "";
    }
}
