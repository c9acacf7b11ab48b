package com.apptimize;

import android.view.View;

import java.util.Map;

/** Where a state's values for one view go: each under the view's property of its name, into the tracker's overrides. */
final class PropertyContext {
    private final HookList hooks;
    private final View view;
    private final Map<PropertyMethod<?, ?, ?>, Object> overrides;

    PropertyContext(HookList hooks, View view, Map<PropertyMethod<?, ?, ?>, Object> overrides) {
        this.hooks = hooks;
        this.view = view;
        this.overrides = overrides;
    }

    /** The overrides become the values of the properties the view has; values of other names are left out. */
    void setValues(Map<String, Object> values) {
        overrides.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            PropertyMethod<?, ?, ?> property = hooks.findProperty(view, entry.getKey());
            if (property != null) {
                overrides.put(property, entry.getValue());
            }
        }
    }
}
