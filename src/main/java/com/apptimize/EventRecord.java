package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record for the event log, built up through its setters; getFlags() makes its stored payload.
 * @param <S> the record's own type, which its setters return
 * @param <F> the type of its payload
 */
abstract class EventRecord<S extends EventRecord<S, F>, F extends ConfigFlags> {
    private final Environment environment;
    final Map<String, Object> values = new LinkedHashMap<>();
    Map<String, Object> attributes;
    long timestamp;
    long sequence;
    String sessionIdentity;
    String sessionId;

    EventRecord(Environment environment) {
        this.environment = environment;
    }

    protected abstract S self();

    abstract F getFlags();

    S put(String key, Object value) {
        values.put(key, value);
        return self();
    }

    Environment getEnvironment() {
        return environment;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** A record spans no time: it ends when it happens. */
    long getEndTimestamp() {
        return timestamp;
    }

    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    void setSessionIdentity(String sessionIdentity) {
        this.sessionIdentity = sessionIdentity;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
