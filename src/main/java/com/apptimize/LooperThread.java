package com.apptimize;

import android.os.HandlerThread;

/** The thread whose looper runs an event sync manager's handler, named after its session. */
class LooperThread extends HandlerThread {
    LooperThread(EventSyncManager manager) {
        super(EventLog.TAG + " " + manager.eventLog.sessionId);
    }
}
