package com.apptimize;

import org.json.JSONObject;

/** A dynamic variable as the dashboard's variables message lists it: its name, type, value and default. */
class VariableJson extends JSONObject {
    final ServerCommandHandler owner;

    VariableJson(ServerCommandHandler owner, ApptimizeVar<?> variable, String name, Object value) {
        this.owner = owner;
        put("name", name);
        put("type", VariableAccessor.getTypeName(variable));
        put("value", wrap(value));
        put("default", wrap(VariableAccessor.getDefaultValue(variable)));
    }
}
