package com.apptimize;

/** Whether the named experiment's flag is on. */
class ExperimentEvaluator extends Evaluator {
    ExperimentEvaluator(String experimentName) {
        super("", experimentName);
    }

    @Override
    Object resolve(EvaluationContext context) {
        return context.getFeatureFlags().get(source);
    }
}
