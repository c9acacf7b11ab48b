/*
 * Carries a visual experiment's goal event to ExperimentController.trackEvent, so the caller can
 * hand tracking to an executor instead of doing it on its own thread; all five values are fixed
 * when the task is built.
 */
package com.apptimize;

/** Tracks a visual experiment's event off the caller's thread. */
class EventTask implements Runnable {
    final ExperimentController controller;
    private final ExperimentConfig config;
    private final String groupId;
    private final String eventName;
    private final boolean includeAll;

    EventTask(ExperimentController controller, ExperimentConfig config, String groupId, String eventName, boolean includeAll) {
        this.controller = controller;
        this.config = config;
        this.groupId = groupId;
        this.eventName = eventName;
        this.includeAll = includeAll;
    }

    @Override
    public void run() {
        controller.trackEvent(config, groupId, eventName, includeAll);
    }
}
