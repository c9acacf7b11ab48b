package com.apptimize;

/** The module of the key properties of the app's views: it has none to register. */
final class KeyModule {
    private KeyModule() {
    }

    static void install(HookList hooks) {
    }
}
