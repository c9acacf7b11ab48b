package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.util.ArrayList;

/** Log tags for classes that have none of their own. */
final class LogTags {
    static final String json = "JSON";

    private LogTags() {
    }

    /** Registers the state-list properties: a view's background that is a state list, its images in the loader for the resources. */
    static void install(HookList hooks, Resources resources, ImageLoader images) {
        hooks.register(new ConvertedProperty<>("background", View.class, new StateListDrawableConverter(new BitmapTask(images, resources)),
                view -> view.getBackground() instanceof StateListDrawable
                        ? new DrawableStates(null, (StateListDrawable) view.getBackground(), new ArrayList<>()) : null,
                (view, states) -> view.setBackground(states.drawable)));
    }
}
