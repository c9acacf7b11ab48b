package com.apptimize;

/** Reads the parts of a dynamic variable. */
final class VariableAccessor {
    private VariableAccessor() {
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getTypeName(ApptimizeVar<?> var) {
        return var.typeName;
    }

    /** The name the variable is registered under and its variant is kept under: its name with its type. */
    static String getQualifiedName(ApptimizeVar<?> var) {
        return var.name + ":" + var.typeName;
    }

    static String getKey(ApptimizeVar<?> var) {
        return getQualifiedName(var);
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    /** A string variable's default, which its variants must have been made for; null for other types. */
    static String getStringValue(ApptimizeVar<?> var) {
        return var.defaultValue instanceof String ? (String) var.defaultValue : null;
    }

    static Object getValue(ApptimizeVar<?> var) {
        return var.value;
    }
}
