package com.apptimize;

/** A variable of the running code: a device attribute such as an app or system version. */
class CodeEvaluator extends Evaluator {
    CodeEvaluator(String variableName) {
        super("", variableName);
    }

    @Override
    Object resolve(EvaluationContext context) {
        return context.getDeviceAttributes().get(source);
    }
}
