package com.apptimize;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** A binding of an experiment's changes to a screen, a page or an object of the app. */
final class BindingList {
    final String kind;
    final Class<?> type;
    final Integer position;

    BindingList(String kind, Class<?> type, Integer position) {
        this.kind = kind;
        this.type = type;
        this.position = position;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BindingList)) {
            return false;
        }
        BindingList binding = (BindingList) other;
        return kind.equals(binding.kind) && type == binding.type && Objects.equals(position, binding.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, type, position);
    }

    /** The path of bindings as the dashboard reads it. */
    static JSONArray format(List<BindingList> path) {
        JSONArray result = new JSONArray();
        for (BindingList binding : path) {
            result.put(new JSONObject().put("kind", binding.kind).put("class", binding.type.getName()).put("position", binding.position));
        }
        return result;
    }
}
