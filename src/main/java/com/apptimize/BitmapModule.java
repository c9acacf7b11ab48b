package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/** Registers the colour properties of the app's views: a TextView's text colours. */
final class BitmapModule {
    private BitmapModule() {
    }

    static void install(HookList hooks, Resources resources) {
        hooks.register(new ConvertedProperty<>("textColor", TextView.class, new ColorStateListConverter(), TextView::getTextColors,
                TextView::setTextColor));
    }
}
