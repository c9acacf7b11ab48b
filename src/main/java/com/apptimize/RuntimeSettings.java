package com.apptimize;

/** What the SDK's properties set up: where it runs and how often it fetches and uploads. */
class RuntimeSettings {
    volatile String environment;
    volatile String region;
    volatile String buildVariant;
    volatile Long pollIntervalMs;
    volatile Long uploadIntervalMs;
    volatile boolean debug;
    volatile boolean offline;
}
