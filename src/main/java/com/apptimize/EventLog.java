package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;


import org.json.JSONObject;

/** The log of event records: where they are kept, the thread that processes them and who hears of them. */
class EventLog {
    static final String TAG = "EventLog";

    /** Whether the event log runs, as the SDK state said when the log was made; if not, nothing waits on its handler thread. */
    static volatile boolean enabled;

    final CacheConfig settings;
    final Storage storage;
    final Executor executor;
    final Listener listener;
    final String sessionId = UUID.randomUUID().toString();
    final Store store;
    final PendingQueue pendingQueue = new PendingQueue();
    final EventSyncManager sync;

    EventLog(CacheConfig settings, Storage storage, Executor executor, Listener listener) {
        this.settings = settings;
        this.storage = storage;
        this.executor = executor;
        this.listener = listener;
        this.store = new Store(storage);
        enabled = settings.getState().isEnabled();
        this.sync = new EventSyncManager(this);
    }

    /** Records what the app tracked. */
    void recordEvent(String name, EventType type, Map<String, Object> properties) {
        schedule(new NoOpSource(Environment.EXTERNAL).put("name", name).put("type", type.getKey())
                .put("properties", JsonConverter.toJsonObject(properties)), RecordType.BUFFER);
    }

    void recordEvent(String name, Map<String, Object> parameters) {
        schedule(new NoOpSource(Environment.EXTERNAL).put("name", name).put("properties", JsonConverter.toJsonObject(parameters)),
                RecordType.BUFFER);
    }

    /** Records that the user took part in an experiment. */
    void recordParticipation(TimestampTriple entry) {
        IdListSourceType<?> record = IdListPayload.createSource();
        record.entries.add(entry);
        schedule(record, RecordType.FLUSH);
    }

    /** Records the user's experiments, with the metadata's sequence number, or -1 for a final count. */
    void recordExperiments(int sequence, Set<Long> ids, List<TimestampTriple> entries) {
        IdListSourceType<?> record = IdListPayload.createSource();
        record.put("metadataVersion", sequence);
        record.ids.addAll(ids);
        record.entries.addAll(entries);
        schedule(record, RecordType.FLUSH);
    }

    void recordExperiments(Set<Long> ids, List<TimestampTriple> entries) {
        recordExperiments(-1, ids, entries);
    }

    /** Records that the app showed what these bindings bind. */
    void recordBindings(List<BindingList> bindings) {
        schedule(new NoOpSource(Environment.EXTERNAL).put("bindings", BindingList.format(bindings)), RecordType.BUFFER);
    }

    /** The bindings went away unseen: nothing is recorded for them. */
    void discardBindings(List<BindingList> bindings) {
        Logger.verbose(TAG, bindings.size() + " bindings dropped");
    }

    void setUserId(String userId) {
        sync.scheduleUpdate(userId);
    }

    private void schedule(EventRecord<?, ?> record, RecordType recordType) {
        prepareRecord(this, record);
        sync.scheduleRecord(record, recordType);
    }

    boolean hasPending() {
        return countPending() > 0;
    }

    /** The stored records, to upload; the store is written out first. */
    List<Map<String, Object>> getRecords() {
        store.flush();
        Storage.Writer reader = storage.session().writer();
        try {
            List<Map<String, Object>> records = new ArrayList<>();
            for (String line : reader.records) {
                records.add(JsonConverter.toStringMap(new JSONObject(line)));
            }
            return records;
        } finally {
            reader.close();
        }
    }

    /** The server took the records: the sync manager drops them and reads the response. */
    void onUploaded(List<Map<String, Object>> records, HttpURLConnection connection) {
        List<JSONObject> sent = new ArrayList<>();
        for (Map<String, Object> record : records) {
            sent.add(JsonConverter.toJsonObject(record));
        }
        sync.scheduleUpload(sent, connection);
    }

    void stop() {
        sync.stop();
    }

    /** @return the records stored and those not yet written */
    int countPending() {
        Sendable reader = storage.session().reader();
        try {
            return reader.count() + store.count();
        } finally {
            reader.close();
        }
    }

    /** Stamps a record the log makes itself with the log's session and the current time. */
    static void prepareRecord(EventLog log, EventRecord<?, ?> record) {
        record.setSessionId(log.sessionId);
        record.setTimestamp(System.currentTimeMillis());
    }

    /** A gap record takes its time from the records around it, so only the session is stamped. */
    static void prepareGapRecord(EventLog log, GapEvent gap) {
        gap.setSessionId(log.sessionId);
    }

    /** Hears the payload of each record processed. */
    interface Listener {
        void onRecord(JSONObject payload);
    }

    /** The records not yet written to storage; release() hands them to a writer, commit() drops them once written. */
    static final class Store {
        private final Storage storage;
        private final List<ConfigFlags> records = new ArrayList<>();
        private int released;
        private boolean stopped;

        Store(Storage storage) {
            this.storage = storage;
        }

        synchronized void add(ConfigFlags flags) {
            if (!stopped) {
                records.add(flags);
            }
        }

        synchronized int count() {
            return records.size();
        }

        synchronized void release(Storage.Writer writer) {
            for (ConfigFlags flags : records) {
                writer.records.add(flags.getPayload().toString());
            }
            released = records.size();
        }

        synchronized void commit() {
            records.subList(0, released).clear();
            released = 0;
        }

        synchronized void flush() {
            Storage.Writer writer = storage.session().writer();
            try {
                release(writer);
                writer.flush();
            } finally {
                writer.close();
            }
            commit();
        }

        /** No record is taken after this. */
        synchronized void stop() {
            stopped = true;
        }
    }

    /** Records that came before the log was ready, in order; drain() schedules them again. */
    static final class PendingQueue {
        private final Map<EventRecord<?, ?>, RecordType> records = new LinkedHashMap<>();

        synchronized void enqueue(String tag, EventRecord<?, ?> record, RecordType recordType) {
            Logger.debug(tag, "Record held until the event log is ready");
            records.put(record, recordType);
        }

        void drain(SyncHandler handler) {
            Map<EventRecord<?, ?>, RecordType> held;
            synchronized (this) {
                held = new LinkedHashMap<>(records);
                records.clear();
            }
            for (Map.Entry<EventRecord<?, ?>, RecordType> entry : held.entrySet()) {
                handler.scheduleRecord(entry.getKey(), entry.getValue());
            }
        }
    }
}
