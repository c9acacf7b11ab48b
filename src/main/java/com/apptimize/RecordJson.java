package com.apptimize;

import org.json.JSONObject;

/** A record of a previewed experiment for the dashboard: its id, name and variant, with the context it was worked out in. */
class RecordJson extends JSONObject {
    final ServerCommandHandler owner;

    RecordJson(ServerCommandHandler owner, Long id, TrackedResult result, EvaluationContext context) {
        this.owner = owner;
        Experiment experiment = result.getExperiment();
        put("id", id);
        put("name", experiment.getName());
        put("variant", experiment.getVariantName());
        put("variantId", experiment.getVariantId());
        put("userId", context.getUserId());
        put("source", String.valueOf(context.getSource()));
        put("attributes", new JSONObject(context.getAttributes()));
    }
}
