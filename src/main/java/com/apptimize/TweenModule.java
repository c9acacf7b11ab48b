package com.apptimize;

/** The module of the animation properties of the app's views: it has none to register. */
final class TweenModule {
    private TweenModule() {
    }

    static void install(HookList hooks) {
    }
}
