/*
 * Routes one event record. When the event log's settings report a ready state, it goes to the sync
 * manager. Otherwise it goes onto the log's pending queue under a fixed tag, to be held instead of
 * dropped. The manager, record and record type are fixed at construction, and each run repeats the
 * routing decision.
 */
package com.apptimize;

class EntryFlushTask implements Runnable {
    private static final String tag = decode("");
    final RecordType recordType;
    final EventRecord<?, ?> record;
    final EventSyncManager eventSyncManager;

    EntryFlushTask(EventSyncManager eventSyncManager, EventRecord<?, ?> record, RecordType recordType) {
        this.eventSyncManager = eventSyncManager;
        this.record = record;
        this.recordType = recordType;
    }

    @Override
    public void run() {
        // When ready, the handler-thread call is made first and the record is processed
        // afterwards, both through static helpers on EventSyncManager.
        if (this.eventSyncManager.eventLog.settings.getState().isReady()) {
            EventSyncManager.callRunOnHandlerThread(this.eventSyncManager);
            EventSyncManager.callProcessRecord(this.eventSyncManager, this.record, this.recordType);
            // With the runtime flag at zero, a processed record stops here. With a nonzero flag,
            // it is also queued below.
            if (RuntimeFlags.controlFlag == 0) {
                return;
            }
        }
        // This is reached whenever settings are not ready, so the record is kept for later rather
        // than lost.
        this.eventSyncManager.eventLog.pendingQueue.enqueue(tag, this.record, this.recordType);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by index mod 5, so index 6 uses key 72.
        // Running it twice gives back the input, and the result is interned.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
