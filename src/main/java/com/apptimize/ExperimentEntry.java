package com.apptimize;

class ExperimentEntry<T> {
    private Callback<T> callback;
    private Factory<T> factory;

    private ExperimentEntry() {}
}
