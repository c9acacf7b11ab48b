package com.apptimize;

/** The module of the drag properties of the app's views: it has none to register. */
final class DragModule {
    private DragModule() {
    }

    static void install(HookList hooks) {
    }
}
