package com.apptimize;

/** The SDK's configuration and collaborators, shared by its parts. */
class CacheConfig {
    private final SdkState state = new SdkState();

    SdkState getState() {
        return state;
    }
}
