package com.apptimize;

import org.json.JSONObject;

/** Reads a stored JSON object. */
class JsonObjectCallback implements Callback<JSONObject> {
    @Override
    public JSONObject parse(String value) {
        return new JSONObject(value);
    }
}
