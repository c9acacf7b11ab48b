/*
 * Reads a filter's bundle array into ExperimentBundle objects, offers their experiments as the
 * filter's configuration nodes, and writes the bundles back under the same key in toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A filter of an experiment configuration: bundles of experiments; the key is hidden (empty). */
class FilterConfig implements ConfigNode {
    private static final String KEY = "";
    private final List<ExperimentBundle> bundles;

    private FilterConfig(List<ExperimentBundle> bundles) {
        this.bundles = bundles;
    }

    static FilterConfig parse(JSONObject json, CacheConfig context) {
        // getJSONArray throws when the key is absent, so a filter without a bundle array fails to
        // parse instead of being empty.
        return new FilterConfig(ExperimentBundle.fromJsonArray(json.getJSONArray(KEY)));
    }

    List<ExperimentBundle> getBundles() {
        return bundles;
    }

    /** The bundles' experiments. */
    @Override
    public List<ConfigNode> getAllConfigs() {
        return new ArrayList<>(ExperimentBundle.collectExperiments(bundles));
    }

    Object toJson() {
        return new JSONObject().put(KEY, ExperimentBundle.toJsonArray(bundles));
    }
}
