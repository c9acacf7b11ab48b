package com.apptimize;

/** A dynamic variable of the app: a name, a type and a default value, with the value it has now. */
public class ApptimizeVar<T> {
    final String name;
    final String typeName;
    final T defaultValue;
    volatile Object value;

    public ApptimizeVar(String name, String typeName, T defaultValue) {
        this.name = name;
        this.typeName = typeName;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }
}
