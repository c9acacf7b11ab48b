package com.apptimize;

import org.json.JSONException;

/** The details of an error report on a stored value that could not be written. */
class AttributeErrorReport {
    private final String key;
    private final JSONException error;

    AttributeErrorReport(ExperimentStore2 store, ExperimentEntry<?> entry, JSONException error) {
        this.key = entry.factory.getKey();
        this.error = error;
    }

    @Override
    public String toString() {
        return "value " + key + ": " + error.getMessage();
    }
}
