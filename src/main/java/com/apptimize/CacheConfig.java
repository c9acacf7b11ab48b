package com.apptimize;

/** The SDK's configuration and collaborators, shared by its parts. */
class CacheConfig {
    // guard read by VariantFactory; never set
    static boolean enabled;
    private final SdkState state = new SdkState();
    private final TaskScheduler scheduler = new TaskScheduler();
    private final ErrorReporter reporter = new ErrorReporter();
    private final IdentityProvider identityProvider = new IdentityProvider(null);
    private final RuntimeSettings runtime = new RuntimeSettings();
    private final SessionState sessionState = new SessionState();
    /** The SDK server's address, such as http://host:port; nothing is fetched or sent while it is null. */
    volatile String serverUrl;
    /** The licence server's address; no licence is verified while it is null. */
    volatile String licenseServerUrl;

    SdkState getState() {
        return state;
    }

    TaskScheduler getScheduler() {
        return scheduler;
    }

    ErrorReporter getReporter() {
        return reporter;
    }

    IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    RuntimeSettings getRuntime() {
        return runtime;
    }

    SessionState getSessionState() {
        return sessionState;
    }
}
