package com.apptimize;

/** Supplies a value, worked out when asked. */
interface ServiceProvider<T> {
    T get();
}
