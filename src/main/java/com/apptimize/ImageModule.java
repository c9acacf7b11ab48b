package com.apptimize;

/** The module of the image properties of the app's views: it has none to register. */
final class ImageModule {
    private ImageModule() {
    }

    static void install(HookList hooks, ImageLoader images) {
    }
}
