package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A value type as the dashboard is told of it: its name, the class of its values, its JSON description. */
class ValueHolder<T> {
    // the description's keys, hidden (empty)
    private static final String NAME = "";
    private static final String ID = "";
    final String name;
    final Class<T> type;

    ValueHolder(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /** The description of this type for the value with the given id. */
    JSONObject toJson(String id) throws JSONException {
        return new JSONObject().put(NAME, name).put(ID, id);
    }
}
