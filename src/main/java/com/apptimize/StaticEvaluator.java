package com.apptimize;

/** A value given in the condition itself. */
class StaticEvaluator extends Evaluator {
    StaticEvaluator(String value) {
        super("", value);
    }

    @Override
    Object resolve(EvaluationContext context) {
        return source;
    }
}
