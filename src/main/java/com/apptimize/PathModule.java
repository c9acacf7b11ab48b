package com.apptimize;

/** The module of the path properties of the app's views: it has none to register. */
final class PathModule {
    private PathModule() {
    }

    static void install(HookList hooks) {
    }
}
