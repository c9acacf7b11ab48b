package com.apptimize;

/** An attribute of the user or device, or a set of tags, by name. */
class PropertyEvaluator extends Evaluator {
    PropertyEvaluator(String propertyId) {
        super("", propertyId);
    }

    String getPropertyId() {
        return source;
    }

    @Override
    Object resolve(EvaluationContext context) {
        Object value = context.getAttributes().get(source);
        return value != null ? value : context.getTagSets().get(source);
    }
}
