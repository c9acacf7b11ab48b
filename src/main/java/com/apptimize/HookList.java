package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The properties of the app's view classes that the dashboard reads and experiments set, as the modules register them. */
final class HookList {
    // the keys ViewTracker reads a property's entry by: hidden, so empty
    private static final String NAME = "";
    private static final String VALUE = "";
    private final List<PropertyMethod<?, ?, ?>> properties = new ArrayList<>();

    void register(PropertyMethod<?, ?, ?> property) {
        properties.add(property);
    }

    /** The view's properties with their values, in the order they were registered. */
    JSONArray describeProperties(View view) {
        JSONArray result = new JSONArray();
        for (PropertyMethod<?, ?, ?> property : properties) {
            if (property.appliesTo(view)) {
                result.put(new JSONObject().put(NAME, property.getName()).put(VALUE, property.getValue(view)));
            }
        }
        return result;
    }

    /** The view's property of that name, or null. */
    PropertyMethod<?, ?, ?> findProperty(View view, String name) {
        for (PropertyMethod<?, ?, ?> property : properties) {
            if (property.appliesTo(view) && property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /** The interceptor's trackers find their children again when the hook agent sees a child added or removed. */
    void add(Interceptor interceptor) {
        new ViewGroupHooks(interceptor);
    }
}
