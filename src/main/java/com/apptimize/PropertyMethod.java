package com.apptimize;

import android.view.View;

/** A property of a view class that the dashboard reads and experiments set: S the view type, T the value type, V its JSON form. */
interface PropertyMethod<S, T, V> {
    String getName();

    boolean appliesTo(View view);

    /** The view's value in its JSON form; a ConversionException when it cannot be read. */
    V getValue(View view);

    void setValue(View view, Object value);
}
