package com.apptimize;

/** The variant of an experiment selected for the user: a value of a type, or the default. */
class ExperimentVariant {
    private final String name;
    private final String type;
    private final Object value;
    private final boolean isDefault;

    ExperimentVariant(String name, String type, Object value, boolean isDefault) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.isDefault = isDefault;
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    boolean isDefault() {
        return isDefault;
    }
}
