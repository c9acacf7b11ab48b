package com.apptimize;

import android.view.View;

import java.util.Map;

/** The values a tracker's state sets on its view, by property name. */
final class ViewPropertiesJson extends org.json.JSONObject {
    ViewPropertiesJson(ViewTracker tracker, View view) {
        for (Map.Entry<PropertyMethod<?, ?, ?>, Object> entry : tracker.valueOverrides.entrySet()) {
            put(entry.getKey().getName(), entry.getValue());
        }
    }
}
