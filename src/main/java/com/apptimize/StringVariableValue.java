package com.apptimize;

/** A variant of a string variable, with the default the variant was made for. */
class StringVariableValue extends ExperimentVariant {
    private final String stringValue;

    StringVariableValue(String name, String type, Object value, String stringValue) {
        super(name, type, value, false);
        this.stringValue = stringValue;
    }

    String getStringValue() {
        return stringValue;
    }
}
