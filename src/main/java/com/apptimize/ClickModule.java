package com.apptimize;

/** The module of the click properties of the app's views: it has none to register. */
final class ClickModule {
    private ClickModule() {
    }

    static void install(HookList hooks) {
    }
}
