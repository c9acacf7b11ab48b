package com.apptimize;

/** An integer value, with the name it goes by (null when it has none). */
final class IntValue {
    final String name;
    private final Integer value;

    IntValue(String name, Integer value) {
        this.name = name;
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
