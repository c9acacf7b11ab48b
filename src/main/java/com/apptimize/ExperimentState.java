/*
 * Holds the stored state as an immutable value: each with-method returns a new instance with one
 * field replaced, and toJson and fromJson carry it to and from storage. Metadata is written only
 * when it is an ExperimentConfig, and stored metadata that fails to parse is read back as null
 * instead of failing the whole load.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stored state: the applied metadata, the user's active experiments, the device id and the session. */
class ExperimentState {
    private final Config config;
    private final Set<Long> activeIds;
    private final String deviceId;
    private final Long sessionId;

    ExperimentState(Config config, Set<Long> activeIds, String deviceId, Long sessionId) {
        this.config = config;
        // The ids are copied into an unmodifiable set, so later changes to the caller's set never
        // reach this state.
        this.activeIds = Collections.unmodifiableSet(new HashSet<>(activeIds));
        this.deviceId = deviceId;
        this.sessionId = sessionId;
    }

    Config getConfig() {
        return config;
    }

    Set<Long> getActiveExperimentIds() {
        // Returns a fresh mutable copy, so callers can edit it without touching this state.
        return new HashSet<>(activeIds);
    }

    ExperimentState withActiveExperimentIds(Set<Long> ids) {
        return new ExperimentState(config, ids, deviceId, sessionId);
    }

    ExperimentState withDeviceId(String id) {
        return new ExperimentState(config, activeIds, id, sessionId);
    }

    ExperimentState withConfig(Config newConfig) {
        return new ExperimentState(newConfig, activeIds, deviceId, sessionId);
    }

    Long getSessionId() {
        return sessionId;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject().put("activeIds", new JSONArray(activeIds));
        json.putOpt("deviceId", deviceId).putOpt("sessionId", sessionId);
        return config instanceof ExperimentConfig ? json.put("config", ((ExperimentConfig) config).toJson()) : json;
    }

    /** The metadata is read again; if it cannot be, the state has none. */
    static ExperimentState fromJson(JSONObject json, CacheConfig context) {
        Set<Long> ids = new HashSet<>();
        // getJSONArray throws when activeIds is absent, so unlike the other fields it is required.
        JSONArray array = json.getJSONArray("activeIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        Config config = null;
        try {
            JSONObject stored = json.optJSONObject("config");
            config = stored == null ? null : ExperimentConfig.fromJson(stored, context);
        } catch (Exception e) {
            Logger.warn(ExperimentStore.tag, "Stored metadata cannot be read", e);
        }
        // A null sessionId was left out by putOpt on writing, so an absent key reads back as null.
        Long sessionId = json.has("sessionId") ? json.getLong("sessionId") : null;
        return new ExperimentState(config, ids, json.optString("deviceId", null), sessionId);
    }
}
