package com.apptimize;

import android.view.View;

/** Makes the bindings that name the places of the app's screens. */
final class BindingFactory {
    private BindingFactory() {
    }

    static BindingList create(Class<? extends View> viewClass, String kind, Integer position) {
        return new BindingList(kind, viewClass, position);
    }
}
