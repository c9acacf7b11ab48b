package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONObject;

/** Resolves the value that a targeting condition tests, from the source named in the condition's JSON. */
abstract class Evaluator {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
    private final String key;
    final String source;

    /**
     * @param key the JSON key Condition.parse reads the source from (hidden, so empty)
     */
    Evaluator(String key, String source) {
        this.key = key;
        this.source = source;
    }

    abstract Object resolve(EvaluationContext context);

    /** A dotted version number is compared part by part rather than as text. */
    boolean compareAsVersions(EvaluationContext context) {
        Object value = resolve(context);
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    void onMissing() {
        Logger.verbose(Condition.logTag, getClass().getSimpleName() + " has no value for " + source);
    }

    void writeTo(JSONObject json) {
        json.put(key, source);
    }
}
