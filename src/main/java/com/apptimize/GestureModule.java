package com.apptimize;

/** The module of the gesture properties of the app's views: it has none to register. */
final class GestureModule {
    private GestureModule() {
    }

    static void install(HookList hooks) {
    }
}
