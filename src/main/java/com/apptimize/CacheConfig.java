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

    private final IdentityProvider identityProvider = new IdentityProvider(null);
    /** The SDK server's address, such as http://host:port; nothing is fetched or sent while it is null. */
    volatile String serverUrl;

    IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    // guard read by VariantFactory; never set
    static boolean enabled;
    private final RuntimeSettings runtime = new RuntimeSettings();
    /** The licence server's address; no licence is verified while it is null. */
    volatile String licenseServerUrl;

    RuntimeSettings getRuntime() {
        return runtime;
    }

    private final SessionState sessionState = new SessionState();

    SessionState getSessionState() {
        return sessionState;
    }
}
