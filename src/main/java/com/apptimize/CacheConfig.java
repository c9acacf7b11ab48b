package com.apptimize;

/** The SDK's configuration and collaborators, shared by its parts. */
class CacheConfig {
    private final SdkState state = new SdkState();
    private final TaskScheduler scheduler = new TaskScheduler();
    private final ErrorReporter reporter = new ErrorReporter();

    SdkState getState() {
        return state;
    }

    TaskScheduler getScheduler() {
        return scheduler;
    }

    ErrorReporter getReporter() {
        return reporter;
    }
}
