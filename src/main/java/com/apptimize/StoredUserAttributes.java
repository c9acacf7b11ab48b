/*
 * Exposes the controller's attributes of AttributeType.b as a JSON object under the fixed key
 * userAttributes, and loads a stored object back into the controller as a string map.
 */
package com.apptimize;

import org.json.JSONObject;

/** The user's attributes, kept in the attribute database under one key. */
class StoredUserAttributes implements Factory<JSONObject> {
    private final ExperimentController controller;

    StoredUserAttributes(ExperimentController controller) {
        this.controller = controller;
    }

    @Override
    public String getKey() {
        return "userAttributes";
    }

    @Override
    public JSONObject getValue() {
        return JsonConverter.toJsonObject(controller.getAttributesOfType(AttributeType.b));
    }

    @Override
    public void setValue(JSONObject value) {
        // A null stored value leaves the controller's attributes unchanged.
        if (value != null) {
            controller.updateAttributes(AttributeType.b, JsonConverter.toStringMap(value));
        }
    }

    @Override
    public boolean shouldRemove() {
        // Always false, so this entry is never dropped.
        return false;
    }
}
