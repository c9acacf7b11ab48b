/*
 * A mutable holder pairing a Callback and a Factory for type T; both start null.
 */
package com.apptimize;

class ExperimentEntry<T> {
    Callback<T> callback;
    Factory<T> factory;

    ExperimentEntry() {}
}
