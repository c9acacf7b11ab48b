/*
 * Copies a source record's common fields and values when constructed, then builds its JSON payload
 * on request. The payload holds the type, sequence, timestamp, session fields, attributes when
 * present, each value and finally the subclass's body. The static readers take the same keys back
 * out of a stored payload.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A record's stored payload, taken from it when made: the common fields, its values and the body its kind adds. */
abstract class ConfigFlags {
    // guards read by other classes; never set
    static int controlFlag;
    static int controlValue;
    static int mode;

    private static final String TYPE = "type";
    private static final String SEQUENCE = "sequence";
    private static final String TIMESTAMP = "timestamp";
    private static final String IDENTITY = "sessionIdentity";
    private static final String SESSION = "session";
    private static final String ATTRIBUTES = "attributes";

    private final Environment environment;
    private final long sequence;
    private final long timestamp;
    private final String sessionIdentity;
    private final String sessionId;
    private final Map<String, Object> attributes;
    private final Map<String, Object> values;

    protected ConfigFlags(SourceType<?> source) {
        environment = source.getEnvironment();
        sequence = source.sequence;
        timestamp = source.getTimestamp();
        sessionIdentity = source.sessionIdentity;
        sessionId = source.sessionId;
        attributes = source.getAttributes();
        // A copy, so values put on the source after this record was made do not reach its payload.
        values = new LinkedHashMap<>(source.values);
    }

    JSONObject getPayload() {
        JSONObject json = new JSONObject();
        json.put(TYPE, environment.name());
        json.put(SEQUENCE, sequence);
        json.put(TIMESTAMP, timestamp);
        json.put(IDENTITY, sessionIdentity);
        json.put(SESSION, sessionId);
        // A record without attributes gets no attributes key at all, not an empty object.
        if (attributes != null) {
            json.put(ATTRIBUTES, JsonConverter.toJsonObject(attributes));
        }
        // Each value is written after the common fields, and the body after the values, so a later
        // key of the same name replaces an earlier one.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            json.put(value.getKey(), value.getValue());
        }
        writeBody(json);
        return json;
    }

    protected abstract void writeBody(JSONObject json);

    /** Records without ids write none. */
    protected void writeIds(JSONObject json) {
    }

    static long getSequence(JSONObject payload) {
        return payload.getLong(SEQUENCE);
    }

    static long getMaxTimestamp(JSONObject payload) {
        return payload.getLong(TIMESTAMP);
    }

    static Map<String, Object> getAttributes(JSONObject payload) {
        return JsonConverter.getTypedMap(ATTRIBUTES, payload, Object.class);
    }

    static String getIdentity(JSONObject payload) {
        // A missing or null identity reads as null, while getSequence and getMaxTimestamp throw
        // when their key is missing.
        return payload.optString(IDENTITY, null);
    }
}
