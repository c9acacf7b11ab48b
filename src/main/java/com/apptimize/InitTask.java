package com.apptimize;

/** Loads the event log's stored session state; the log is then ready and the records held until then go on. */
class InitTask implements Runnable {
    private final EventSyncManager manager;

    InitTask(EventSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        EventSyncManager.callLoadStoredState(manager);
        manager.eventLog.settings.getState().ready = true;
        manager.eventLog.pendingQueue.drain(EventSyncManager.getDelegate(manager));
    }
}
