package com.apptimize;

import android.content.res.Resources;

/** The module of the bitmap properties of the app's views: it has none to register. */
final class BitmapModule {
    private BitmapModule() {
    }

    static void install(HookList hooks, Resources resources) {
    }
}
