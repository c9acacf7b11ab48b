package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Keeps the experiment state, and writes it to a file for the next start. */
class StateStore {
    private final File file;
    private final CacheConfig context;
    private ExperimentState state;
    private boolean loaded;

    StateStore(File file, CacheConfig context) {
        this.file = file;
        this.context = context;
    }

    /** @return the state, read from the file on first use; null if none was stored */
    synchronized ExperimentState load() {
        if (!loaded) {
            loaded = true;
            try {
                if (file.exists()) {
                    state = ExperimentState.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), context);
                }
            } catch (Exception e) {
                Logger.warn(ExperimentStore.tag, "Stored state cannot be read", e);
            }
        }
        return state;
    }

    synchronized void save(ExperimentState newState) {
        state = newState;
        loaded = true;
        try {
            Files.write(file.toPath(), newState.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(ExperimentStore.tag, "State cannot be stored", e);
        }
    }
}
