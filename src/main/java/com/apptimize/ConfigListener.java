package com.apptimize;

import java.util.Map;

/** Tells the dashboard what the SDK does: the variables when the experiments change, each event and each participation. */
class ConfigListener implements ExperimentListener, EventObserver {
    final ServerCommandHandler owner;

    ConfigListener(ServerCommandHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onExperimentsChanged(String source) {
        owner.sendVariables();
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> properties) {
        owner.sendEvent(name, type, properties);
    }

    @Override
    public void onParticipation(long experimentId) {
        owner.sendTrackingMessage(String.valueOf(experimentId));
    }
}
