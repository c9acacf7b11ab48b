package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/** An event given as a map of its properties; used as a pattern that other events are matched against. */
class ExperimentEvent {
    private final Map<String, Object> properties;

    ExperimentEvent(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    /**
     * Matches the other event against this one: a property the other lacks is taken from the lookup.
     * @return the number of this event's properties that the other matches, or -1 when one differs
     */
    int compare(ExperimentEvent other, ValueLookup lookup) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String name = entry.getKey();
            Object actual = other.properties.containsKey(name) ? other.properties.get(name) : lookup.lookup(name);
            if (!JsonConverter.jsonEquals(entry.getValue(), actual)) {
                return -1;
            }
        }
        return properties.size();
    }

    static List<ExperimentEvent> fromJsonArray(JSONArray array) {
        List<ExperimentEvent> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            events.add(new ExperimentEvent(JsonConverter.toStringMap(array.getJSONObject(i))));
        }
        return events;
    }

    static JSONArray toJsonArray(List<ExperimentEvent> events) {
        JSONArray array = new JSONArray();
        for (ExperimentEvent event : events) {
            array.put(JsonConverter.toJsonObject(event.properties));
        }
        return array;
    }
}
