package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles syncing with the server and tracking updates.
 *
 * Implements an interface for decoupling record processing and flow control from the
 * event log.
 */
class EventSyncManager implements SyncHandler {

    final private SyncHandler delegate;

    final EventLog eventLog;

    private volatile boolean stopped;

    private long sequence;
    private boolean quotaExceeded;
    private long maxTimestamp;
    private int pendingCount;
    private String lastIdentity;
    private String identity;
    private Map<String, Object> attributes;
    private Handler handler;

    /**
     * Atomic reference for "sync waiting" to fire only one event when multiple
     * events occur
     */
    private AtomicReference<CountDownLatch> pendingLatch;

    private static final String[] decodedStrings;

    static {
        String[] strings = {"", "", "", "", "", "", "", ""};
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
        decodedStrings = strings;
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    EventSyncManager(EventLog eventLog) {
        this.eventLog = eventLog;

        this.delegate = this;
        this.stopped = false;

        this.maxTimestamp = 0;
        this.sequence = 0;
        this.pendingCount = 0;
        this.quotaExceeded = false;
        this.lastIdentity = null;
        this.identity = this.lastIdentity;
        this.pendingLatch = new AtomicReference<CountDownLatch>(null);

        scheduleInit();

        // handler is initialized on first use
        handler = null;
    }

    /**
     * Marks this manager as stopped and stops the store.
     */
    @Override
    public synchronized void stop() {
        this.stopped = true;
        eventLog.store.stop();
    }

    /**
     * @return true if sync is no longer possible.
     */
    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Schedules an async sync request.
     *
     * If no sync request is pending, creates a latch that completeSync can release.
     *
     * May return before the sync is run.
     */
    @Override
    public void requestSync() {
        CountDownLatch latch = new CountDownLatch(1);

        // only schedule a task to wait if the flag was previously unset
        if (pendingLatch.compareAndSet(null, latch)) {
            eventLog.executor.execute(new SyncWaitTask(this, latch));
        }
    }

    @Override
    public void completeSync() {
        CountDownLatch latch = pendingLatch.getAndSet(null);

        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Schedules an identity update.
     */
    @Override
    public void scheduleUpdate(String identity) {
        eventLog.executor.execute(new IdentityUpdateTask(this, identity));
    }

    /**
     * Schedules async processing of the provided record.
     *
     * May process on a different thread.  If recordType is FLUSH, the store is
     * flushed afterwards.
     */
    @Override
    public void scheduleRecord(EventRecord<?, ?> record, RecordType recordType) {
        eventLog.executor.execute(new EntryFlushTask(this, record, recordType));
    }

    @Override
    public void scheduleUpload(List<JSONObject> batch, HttpURLConnection conn) {
        eventLog.executor.execute(new PostResponseTask(this, batch, conn));
    }


    /*
     * internals
     */

    private void scheduleInit() {
        if (eventLog.settings.getState().isEnabled()) {
            eventLog.executor.execute(new InitTask(this));
        }
    }

    /**
     * Loads the stored session state.
     */
    private void loadStoredState() {
        // allow disk access while reading
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Storage.Session session = eventLog.storage.session();
            Sendable reader = session.reader();

            try {
                JSONObject data = reader.readJson();
                int size = reader.count();

                reader.complete();

                if (data != null) {
                    // record session details
                    this.sequence = ConfigFlags.getSequence(data);
                    this.maxTimestamp = ConfigFlags.getMaxTimestamp(data);

                    this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(ConfigFlags.getAttributes(data)));

                    this.pendingCount = size;

                    this.lastIdentity = ConfigFlags.getIdentity(data);
                    this.identity = this.lastIdentity;
                }
            } catch (JSONException e) {
                Logger.error(EventLog.TAG, decodedStrings[0], e);
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }


    private void updateIdentity(String identity) {
        if (stopped)
            return;

        this.identity = identity;
        // only apply actual changes
        if (DeviceId.isSame(this.lastIdentity, identity)) {
            return;
        }

        // no point in continuing if quota is exceeded
        if (!checkQuota(2))
            return;

        { // append and process identity event
            FluentBase evt = EventFactory.newIdentityEvent();
            evt.setIdentity(identity);
            EventLog.prepareRecord(eventLog, evt);
            sendRecord(evt);
        }

        String lastIdentity = this.lastIdentity;

        this.lastIdentity = identity;

        // append and process identity-change event
        IdentityChange change = IdentityChangeFactory.newIdentityChange();
        change.setIdentity(lastIdentity);
        EventLog.prepareRecord(eventLog, change);
        sendRecord(change);
    }

    /**
     * Processes EventRecord for upload consistency in a default manner.
     *
     * Checks for gaps and merges attributes.
     *
     * Performs consistency checks, updates sync state, and notifies the listener.
     */
    private void processRecord(EventRecord<?, ?> record, RecordType recordType) {
        // consistency check ensures sync isn't started with a bad state
        eventLog.settings.getState().ensureReady();

        if (stopped)
            return;

        mergeAttributes(record);

        if (!checkQuota(2))
            return;

        handleStale(record);

        sendRecord(record);

        if (recordType == RecordType.FLUSH) {
            eventLog.store.flush();
        }

        try {
            eventLog.listener.onRecord(record.getFlags().getPayload());
        } catch (JSONException e) {
            Logger.warn(EventLog.TAG, decodedStrings[7], e);
        }
    }

    /**
     * Stamps the record with session identity, sequence and timestamp and adds its
     * flags to the store.
     *
     * Updates timestamp, sequence and pending count.
     */
    private void sendRecord(EventRecord<?, ?> record) {
        // ensure record has correct session and sequence information
        record.setSessionIdentity(lastIdentity);
        record.setSequence(sequence + 1);
        sequence++;

        clampTimestamp(record);

        ConfigFlags flags = record.getFlags();

        eventLog.store.add(flags);

        pendingCount++;
    }

    /**
     * Tracks the record's attributes and reports when they differ from the current ones.
     */
    private void mergeAttributes(EventRecord<?, ?> record) {
        eventLog.settings.getState().ensureReady();

        Map<String, Object> atts = record.getAttributes();

        if ((this.attributes != null) &&
                !ObjectUtils.equals(atts, this.attributes)) {

            // no message for records of this environment
            if (record.getEnvironment() != Environment.EXTERNAL) {
                Logger.info(EventLog.TAG, decodedStrings[1]);
            }
        }

        this.attributes = atts;
    }

    /**
     * Checks if pending logs quota has been reached.
     * Sends the quota event if not already sent and stops any further log storage.
     *
     * N.B. this must be called after current pending count has been updated.
     * Otherwise, the flag will be switched prematurely.
     *
     * @return true if sending records is allowed
     */
    private boolean checkQuota(int extra) {
        if (quotaExceeded || pendingCount + extra > 1000) {
            // send if not a duplicate
            if (quotaExceeded) {
                return false;
            }

            QuotaEvent quotaEv = QuotaEventFactory.newQuotaEvent();
            EventLog.prepareRecord(eventLog, quotaEv);

            quotaEv.setCount(pendingCount);

            // enforce quota and send
            sendRecord(quotaEv);

            this.quotaExceeded = true;
            return false;
        }

        return true;
    }

    /**
     * Generates a gap event, if necessary for the provided event
     */
    private void handleStale(EventRecord<?, ?> record) {
        if (record.getTimestamp() <= (maxTimestamp - 60 * 1000))
            sendGap(record.getTimestamp(), record.getEndTimestamp());
    }

    /**
     * Clamps timestamp so it doesn't go back in time after a gap.
     */
    private void clampTimestamp(EventRecord<?, ?> record) {
        if (record.getTimestamp() > this.maxTimestamp) {
            record.setTimestamp(record.getTimestamp());
            this.maxTimestamp = record.getTimestamp();
        } else {
            record.setTimestamp(this.maxTimestamp + 1);
            this.maxTimestamp = this.maxTimestamp + 1;
        }
    }

    /**
     * Creates and sends gap event from the provided arguments.
     */
    private void sendGap(long timestamp, long end) {
        if (stopped)
            return;

        GapEvent gap = GapEventFactory.newGapEvent();
        EventLog.prepareGapRecord(eventLog, gap);

        gap.setStart(timestamp);
        gap.setEnd(end);
        gap.setSessionId(eventLog.sessionId);

        // don't forget to update the stored timestamp
        long gapStart = this.maxTimestamp + 1;
        this.maxTimestamp = timestamp - 1;

        gap.setFrom(gapStart).setTo(timestamp);

        sendRecord(gap);
    }

    public void uploadBatch(List<JSONObject> batch, HttpURLConnection conn) {
        // this stores raw flags objects to local storage, so fail fast
        eventLog.settings.getState().ensureReady();

        // a no-op
        if (batch.size() == 0)
            return;

        boolean prevExceeded = this.quotaExceeded;
        boolean accepted = false;

        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Storage.Session session = eventLog.storage.session();
            Storage.Writer writer = session.writer();

            // synchronize because this replaces the entire store
            synchronized (eventLog.store) {
                try {
                    writer.sendJson(batch);

                    // update the pending count after import but before appending anything new
                    this.pendingCount = writer.count() + eventLog.store.count();

                    // reset quota state if absolutely nothing is pending
                    if (this.pendingCount == 0)
                        this.quotaExceeded = false;

                    if (checkQuota(1)) {
                        EventRecord<?, ?> stat = buildBatchRecord(batch, conn);
                        sendRecord(stat);
                    }

                    // capture the latest attempted identity
                    if (!DeviceId.isSame(this.identity, this.lastIdentity)) {
                        updateIdentity(this.identity);
                    }

                    eventLog.store.release(writer);
                    writer.flush();

                    accepted = true;
                } finally {
                    writer.close();

                    if (accepted) {
                        eventLog.store.commit();
                    } else {
                        this.quotaExceeded = prevExceeded;
                    }

                    this.pendingCount = eventLog.countPending();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    private EventRecord<?, ?> buildBatchRecord(List<JSONObject> batch, HttpURLConnection conn) {
        // fails if the state is not ready
        eventLog.settings.getState().ensureReady();

        long start = -1;
        long end = -1;

        try {
            start = ConfigFlags.getSequence(batch.get(0));
            end = ConfigFlags.getSequence(batch.get(batch.size() - 1));
        } catch (JSONException e) {
            Logger.error(EventLog.TAG, decodedStrings[3], e);
        }

        long server = -1;
        String dateStr = conn.getHeaderField(decodedStrings[5]);

        if (dateStr != null) {
            try {
                DateFormat format = new SimpleDateFormat(decodedStrings[2]);
                Date date = format.parse(dateStr);
                server = date.getTime();
            } catch (ParseException e) {
                Logger.debug(EventLog.TAG, decodedStrings[4] + dateStr, e);
            }
        } else {
            Logger.verbose(EventLog.TAG, decodedStrings[6]);
        }

        BatchRecord stat = BatchRecordFactory.newBatchRecord();
        EventLog.prepareRecord(eventLog, stat);

        return stat
                .setServerTime(server)
                .setFirstSequence(start)
                .setLastSequence(end);
    }

    /**
     * Blocks until the tasks queued on the handler thread have run.  Returns
     * immediately if the event log is disabled.
     */
    private void runOnHandlerThread() {
        if (!EventLog.enabled)
            return;

        if (handler == null) {
            LooperThread handlerThread = new LooperThread(this);
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
        }

        // the posted task releases the latch once it runs
        final CountDownLatch latch = new CountDownLatch(1);

        handler.post(new LatchReleaseTask(this, latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            return;
        }
    }

    static void callRunOnHandlerThread(EventSyncManager manager) {
        manager.runOnHandlerThread();
    }

    static void callUpdateIdentity(EventSyncManager manager, String identity) {
        manager.updateIdentity(identity);
    }

    static void callProcessRecord(EventSyncManager manager, EventRecord record, RecordType recordType) {
        manager.processRecord(record, recordType);
    }

    static void callLoadStoredState(EventSyncManager manager) {
        manager.loadStoredState();
    }

    static SyncHandler getDelegate(EventSyncManager manager) {
        return manager.delegate;
    }

}
