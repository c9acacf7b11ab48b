package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/** Flow control of the event log: records, identity updates, uploads and syncs are scheduled through it. */
interface SyncHandler {
    void stop();

    boolean isStopped();

    void requestSync();

    void completeSync();

    void scheduleUpdate(String identity);

    void scheduleRecord(EventRecord<?, ?> record, RecordType recordType);

    void scheduleUpload(List<JSONObject> batch, HttpURLConnection conn);
}
