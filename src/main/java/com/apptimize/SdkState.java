package com.apptimize;

/** The SDK's switches: enabled, allowed to store values, and ready once the event log's stored session is loaded. */
class SdkState {
    volatile boolean enabled = true;
    volatile boolean storageEnabled = true;
    volatile boolean ready;

    boolean isEnabled() {
        return enabled;
    }

    boolean isStorageEnabled() {
        return storageEnabled;
    }

    boolean isReady() {
        return ready;
    }

    void ensureReady() {
        if (!ready) {
            throw new IllegalStateException("The event log's stored session is not loaded yet");
        }
    }

    /** Whether this is the app's main process, where the SDK's receivers are. */
    volatile boolean mainProcess = true;

    boolean isMainProcess() {
        return mainProcess;
    }
}
