package com.apptimize;

import android.view.View;

/** Registers the size properties: a view's bottom padding, in pixels. */
final class SizeModule {
    private SizeModule() {
    }

    static void install(HookList hooks) {
        hooks.register(new PaddingBottomBinding(Number.class, View.class, "paddingBottom"));
    }
}
