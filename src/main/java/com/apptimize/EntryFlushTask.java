package com.apptimize;

class EntryFlushTask implements Runnable {
    private static final String tag = decode("");
    final RecordType entryStoreFlushing;
    final EventRecord<?, ?> entryToAddBuilder;
    final EventSyncManager eventSyncManager;

    EntryFlushTask(EventSyncManager eventSyncManager, EventRecord<?, ?> entryToAddBuilder, RecordType entryStoreFlushing) {
        this.eventSyncManager = eventSyncManager;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        if (this.eventSyncManager.eventLog.settings.getState().isReady()) {
            EventSyncManager.callRunOnHandlerThread(this.eventSyncManager);
            EventSyncManager.callProcessRecord(this.eventSyncManager, this.entryToAddBuilder, this.entryStoreFlushing);
            if (RuntimeFlags.controlFlag == 0) {
                return;
            }
        }
        this.eventSyncManager.eventLog.pendingQueue.enqueue(tag, this.entryToAddBuilder, this.entryStoreFlushing);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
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
