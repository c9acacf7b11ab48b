package com.apptimize;

/** Applies a new identity to the event log's session. */
class IdentityUpdateTask implements Runnable {
    private final EventSyncManager manager;
    private final String identity;

    IdentityUpdateTask(EventSyncManager manager, String identity) {
        this.manager = manager;
        this.identity = identity;
    }

    @Override
    public void run() {
        EventSyncManager.callUpdateIdentity(manager, identity);
    }
}
