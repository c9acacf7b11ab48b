package com.apptimize;

/** With the hook agent running, a method hook of a configuration walked on the interceptor's bus walks the views again. */
final class InterceptorEventListener extends EventListener<HookConfig, Boolean> {
    private final ViewEventManager owner;

    InterceptorEventListener(ViewEventManager owner) {
        super(HookConfig.class, false);
        this.owner = owner;
    }

    @Override
    protected Boolean matches(HookConfig node) {
        owner.scheduleRefresh();
        return true;
    }
}
