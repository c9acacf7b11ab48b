package com.apptimize;

import android.widget.TextView;

/** Registers the text properties: a TextView's text size, in pixels. */
final class TextModule {
    private TextModule() {
    }

    static void install(HookList hooks) {
        hooks.register(new TextSizeBinding(Float.class, TextView.class, "textSize"));
    }
}
