package com.apptimize;

/** What the SDK's properties set up: how often it uploads, debug and offline. */
class RuntimeSettings {
    volatile Long uploadIntervalMs;
    volatile boolean debug;
    volatile boolean offline;
}
