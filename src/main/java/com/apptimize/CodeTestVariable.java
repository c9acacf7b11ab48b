package com.apptimize;

/** A code-block variant: the method of the app's test class that runs it. */
class CodeTestVariable extends ExperimentVariant {
    private final String methodName;

    CodeTestVariable(String name, String methodName, boolean isDefault, String type, Object value) {
        super(name, type, value, isDefault);
        this.methodName = methodName;
    }

    String getMethodName() {
        return methodName;
    }
}
