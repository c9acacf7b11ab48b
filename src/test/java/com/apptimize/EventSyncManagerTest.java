/*
 * Drives EventSyncManager through an EventLog that is backed by a file store. Each test writes the
 * stored records as JSON lines and builds the log with an executor that either runs each task at
 * once or queues it. It then checks the records read back from the store and the payloads the
 * listener heard. The tests cover numbering after a stored session, sync waiting, upload responses
 * that rewrite the store, GAP records for stale timestamps, the QUOTA record, identity changes and
 * a store that cannot be read.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSyncManagerTest {
    /**
     * One clock reading, shared by the test's records so that their timestamps can be compared
     * exactly.
     */
    private final long now = System.currentTimeMillis();
    /**
     * The payloads passed to the listener, in order.
     */
    private final List<JSONObject> heard = new ArrayList<>();
    private Storage storage;

    /**
     * The stored lines are written before the store is opened, so the log loads them as the
     * previous session.
     */
    private EventSyncManager start(String stored, Executor executor) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
        Files.writeString(file.toPath(), stored);
        storage = new FileStorage(file);
        return new EventLog(new CacheConfig(), storage, executor, heard::add).sync;
    }

    private List<JSONObject> stored() {
        // Parses each stored line as JSON, then closes the writer session it opened to read them.
        Storage.Writer writer = storage.session().writer();
        List<JSONObject> records = new ArrayList<>();
        for (String line : writer.records) {
            records.add(new JSONObject(line));
        }
        writer.close();
        return records;
    }

    /**
     * One stored line holding a sequence, a timestamp and a session identity; org.json drops the
     * key when the identity is null.
     */
    private static String line(long sequence, long timestamp, String identity) {
        return new JSONObject().put("sequence", sequence).put("timestamp", timestamp).put("sessionIdentity", identity) + "\n";
    }

    /**
     * An EXTERNAL record stamped with the given time; its type shows in the payload as "EXTERNAL".
     */
    private static NoOpSource record(long timestamp) {
        NoOpSource record = new NoOpSource(Environment.EXTERNAL);
        record.setTimestamp(timestamp);
        return record;
    }

    /** An upload's response, with the same value for each header asked for. */
    private static class Response extends HttpURLConnection {
        /**
         * The names of the headers asked for, in the order asked.
         */
        final List<String> asked = new ArrayList<>();

        Response() throws Exception {
            super(new URL("http://localhost/"));
        }

        @Override
        public String getHeaderField(String name) {
            asked.add(name);
            // Every header gets the same fixed date text.
            return "Tue, 15 Nov 1994 08:12:31 GMT";
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    @Test
    public void aRecordIsNumberedAfterTheStoredSessionLoadsThenKeptAndHeard() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // The queuing executor lets the test choose which task runs first.
        EventSyncManager manager = start(line(5, now - 1000, "user-1"), tasks::add);
        manager.scheduleRecord(record(now), RecordType.FLUSH);

        // Task 1 handles the record, and running it before task 0, which loads the stored session,
        // leaves nothing heard.
        tasks.get(1).run();
        assertTrue("held until the stored session is loaded", heard.isEmpty());
        tasks.get(0).run();
        tasks.get(2).run();

        JSONObject payload = heard.get(0);
        // The stored sequence was 5, so the new record is numbered 6 and takes over the stored
        // identity user-1.
        assertEquals(6, payload.getLong("sequence"));
        assertEquals("user-1", payload.getString("sessionIdentity"));
        assertEquals(now, payload.getLong("timestamp"));
        assertEquals("EXTERNAL", payload.getString("type"));
        List<JSONObject> stored = stored();
        // The store holds the old line followed by the new record.
        assertEquals(2, stored.size());
        assertEquals(6, stored.get(1).getLong("sequence"));
    }

    @Test
    public void severalSyncRequestsWaitOnceUntilTheSyncCompletes() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        EventSyncManager manager = start("", tasks::add);
        manager.requestSync();
        manager.requestSync();
        // Each request queued a task.
        assertEquals(2, tasks.size());

        Thread waiting = new Thread(tasks.get(1));
        waiting.start();
        waiting.join(100);
        // The second task is still blocked after a short wait, and it ends once completeSync is
        // called.
        assertTrue(waiting.isAlive());
        manager.completeSync();
        waiting.join(5000);
        assertFalse(waiting.isAlive());

        // After the sync completes, a new request queues another task.
        manager.requestSync();
        assertEquals(3, tasks.size());
    }

    @Test
    public void anUploadResponseRewritesTheStoreAndAddsABatchRecord() throws Exception {
        // Runnable::run runs each task on the calling thread, so every schedule call has finished
        // by the time it returns.
        EventSyncManager manager = start(line(1, now, null) + line(2, now, null) + line(3, now, null), Runnable::run);
        Response response = new Response();
        // Uploads the first two stored records, with sequences 1 and 2.
        manager.scheduleUpload(stored().subList(0, 2), response);

        // the Date header's name is "": that header is asked for, and the empty date pattern parses none,
        // so the server time stays -1
        assertEquals(List.of(""), response.asked);
        List<JSONObject> stored = stored();
        // The two uploaded records are gone, leaving sequence 3, followed by a BATCH record for 1
        // to 2 numbered 4, after the highest stored sequence.
        assertEquals(2, stored.size());
        assertEquals(3, stored.get(0).getLong("sequence"));
        JSONObject batch = stored.get(1);
        assertEquals("BATCH", batch.getString("type"));
        assertEquals(-1, batch.getLong("serverTime"));
        assertEquals(1, batch.getLong("firstSequence"));
        assertEquals(2, batch.getLong("lastSequence"));
        assertEquals(4, batch.getLong("sequence"));
    }

    @Test
    public void aStaleRecordBringsAGapAndLaterOnesAreClampedForward() throws Exception {
        EventSyncManager manager = start(line(5, now, null), Runnable::run);
        // A record 59,999 ms old is stored at now + 1, one past the stored record's time; one
        // 60,001 ms old brings a GAP record first.
        manager.scheduleRecord(record(now - 59_999), RecordType.BUFFER);
        manager.scheduleRecord(record(now - 60_001), RecordType.FLUSH);

        List<JSONObject> stored = stored();
        assertEquals(4, stored.size());
        // The clamped record keeps the timestamps in order after the stored one.
        assertEquals(now + 1, stored.get(1).getLong("timestamp"));
        JSONObject gap = stored.get(2);
        assertEquals("GAP", gap.getString("type"));
        assertEquals(now + 2, gap.getLong("from"));
        assertEquals(now - 60_001, gap.getLong("to"));
        assertEquals(now - 60_001, gap.getLong("start"));
        assertEquals(now - 60_001, gap.getLong("timestamp"));
        // The late record is stamped one past the gap's timestamp, and it is numbered 8 after the
        // records 6 and 7.
        assertEquals(now - 60_000, stored.get(3).getLong("timestamp"));
        assertEquals(8, stored.get(3).getLong("sequence"));
        assertEquals(2, heard.size());
    }

    @Test
    public void pastTheQuotaOneQuotaRecordIsSentUntilAnUploadEmptiesTheStore() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 999 stored records, so the next records go over the quota.
        for (int sequence = 1; sequence <= 999; sequence++) {
            lines.append(line(sequence, now, null));
        }
        EventSyncManager manager = start(lines.toString(), Runnable::run);
        manager.scheduleRecord(record(now + 1), RecordType.BUFFER);
        manager.scheduleRecord(record(now + 2), RecordType.FLUSH);
        // Flushes the store before it is read back.
        manager.eventLog.store.flush();

        assertTrue(heard.isEmpty());
        List<JSONObject> stored = stored();
        assertEquals(1000, stored.size());
        // Neither new record is stored; a single QUOTA record counting 999 takes their place, and
        // nothing is heard.
        assertEquals("QUOTA", stored.get(999).getString("type"));
        assertEquals(999, stored.get(999).getInt("count"));

        manager.scheduleUpload(stored, new Response());
        manager.scheduleRecord(record(now + 3), RecordType.BUFFER);
        assertEquals(1, heard.size());
        // After the upload empties the store, records are heard again, and numbering carries on
        // past the 1000 uploaded records.
        assertEquals(1002, heard.get(0).getLong("sequence"));
    }

    @Test
    public void anIdentityChangeBringsItsIdentityAndChangeRecords() throws Exception {
        EventSyncManager manager = start(line(5, now, "user-1"), Runnable::run);
        // Setting the identity already stored adds nothing, while a new identity adds an IDENTITY
        // record and then an IDENTITY_CHANGE record.
        manager.scheduleUpdate("user-1");
        manager.scheduleUpdate("user-2");
        manager.eventLog.store.flush();

        List<JSONObject> stored = stored();
        assertEquals(3, stored.size());
        JSONObject identity = stored.get(1);
        assertEquals("IDENTITY", identity.getString("type"));
        assertEquals("user-2", identity.getString("identity"));
        // The IDENTITY record names the new identity under the old session, and the change record
        // swaps the two, numbered 7 after the IDENTITY record's 6.
        assertEquals("user-1", identity.getString("sessionIdentity"));
        JSONObject change = stored.get(2);
        assertEquals("IDENTITY_CHANGE", change.getString("type"));
        assertEquals("user-1", change.getString("identity"));
        assertEquals("user-2", change.getString("sessionIdentity"));
        assertEquals(7, change.getLong("sequence"));
    }

    @Test
    public void aStoredSessionThatCannotBeReadLeavesAFreshSession() throws Exception {
        EventSyncManager manager = start("{not json", Runnable::run);
        manager.scheduleRecord(record(now), RecordType.BUFFER);

        // A stored line that cannot be parsed leaves no session: numbering starts at 1 and no
        // identity is carried over.
        assertEquals(1, heard.get(0).getLong("sequence"));
        assertFalse(heard.get(0).has("sessionIdentity"));
    }
}
