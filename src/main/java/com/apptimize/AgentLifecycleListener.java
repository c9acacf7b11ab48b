package com.apptimize;

/** With the hook agent running, the views are walked again each time the app comes to the foreground. */
final class AgentLifecycleListener extends LifecycleListener {
    private final ViewEventManager manager;

    AgentLifecycleListener(ViewEventManager manager) {
        super((ServerCommandHandler) null);
        this.manager = manager;
    }

    @Override
    void onForeground() {
        manager.scheduleRefresh();
    }
}
