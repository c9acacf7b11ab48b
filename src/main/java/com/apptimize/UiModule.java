package com.apptimize;

/** The module of the widget properties of the app's views: it has none to register. */
final class UiModule {
    private UiModule() {
    }

    static void install(HookList hooks) {
    }
}
