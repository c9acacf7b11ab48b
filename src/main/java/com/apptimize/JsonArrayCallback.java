package com.apptimize;

import org.json.JSONArray;

/** Reads a stored JSON array. */
class JsonArrayCallback implements Callback<JSONArray> {
    @Override
    public JSONArray parse(String value) {
        return new JSONArray(value);
    }
}
