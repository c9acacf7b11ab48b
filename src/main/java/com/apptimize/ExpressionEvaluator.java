package com.apptimize;

/** A template whose placeholders are filled in with the context's attributes. */
class ExpressionEvaluator extends Evaluator {
    ExpressionEvaluator(String expression, CacheConfig context) {
        super("", expression);
    }

    @Override
    Object resolve(EvaluationContext context) {
        return Condition.substitutePlaceholders(source, context.getAttributes());
    }
}
