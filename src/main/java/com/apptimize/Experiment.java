package com.apptimize;

import org.json.JSONObject;

/** One experiment of a bundle, read from its JSON object; its keys are hidden (empty). */
class Experiment extends NamedRequest implements ConfigNode {
    private static final String KEY = "";
    /** The prefix of a code-block experiment's name, as VariantFactory.runExperiment looks it up; hidden (empty). */
    private static final String CODE_BLOCK_PREFIX = "";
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

    String getName() {
        return json.optString(KEY);
    }

    String getTestId() {
        return json.optString(KEY);
    }

    String getVariantName() {
        return json.optString(KEY);
    }

    long getVariantId() {
        return json.optLong(KEY);
    }

    /** The cycle of the experiment, or -1 when it has none. */
    int getCycle() {
        return json.optInt(KEY, -1);
    }

    /** When the user first took part, in milliseconds, or null. */
    Long getFirstParticipation() {
        return json.has(KEY) ? json.optLong(KEY) : null;
    }

    /** The variant; a code-block experiment's runs the app's method named as the variant. */
    ExperimentVariant getVariant() {
        if (getName().startsWith(CODE_BLOCK_PREFIX)) {
            return new CodeTestVariable(getVariantName(), getVariantName(), false, json.optString(KEY), json.opt(KEY));
        }
        return new ExperimentVariant(getVariantName(), json.optString(KEY), json.opt(KEY), false);
    }

    /** The value the experiment gives its name. */
    Object getValue() {
        return json.opt(KEY);
    }
}
