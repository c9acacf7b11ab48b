package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Makes the bindings that name the places of the app's screens. */
final class BindingFactory {
    private BindingFactory() {
    }

    static BindingList create(Class<? extends View> viewClass, String kind, Integer position) {
        return new BindingList(kind, viewClass, position);
    }

    /** The binding of an activity, a page in its activity (which the binding does not keep) or an object. */
    static BindingList create(String kind, Class<?> type, Class<? extends Activity> activity) {
        return create(kind, type, activity, null);
    }

    static BindingList create(String kind, Class<?> type, Class<? extends Activity> activity, Integer position) {
        return new BindingList(kind, type, position);
    }
}
