package com.apptimize;

/** A value kept in the attribute store under its key: its current value, and whether it is to be removed. */
interface Factory<T> {
    String getKey();

    T getValue();

    void setValue(T value);

    boolean shouldRemove();
}
