/*
 * Tests ExperimentController end to end under Robolectric, against a local SdkServer, a state file
 * in the app's files directory and a started ExecutorHolder2 worker. start builds the controller
 * from a StateStore (optionally preloaded), an EventLog whose callback appends records to heard,
 * and stub collaborators. Runs, observer callbacks and listener changes are collected into the
 * test's lists. Work moves between the worker, the two static ExecutorHolder executors and the
 * main looper, so tests call settle after each change before asserting. tearDown relies on start
 * having created the controller.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ExperimentControllerTest {
    /**
     * One entry per run callback, formatted test/variant/first, in call order.
     */
    private final List<String> runs = new ArrayList<>();
    /**
     * Observer output: "participation <id>" lines, or the event type followed by the name.
     */
    private final List<String> observed = new ArrayList<>();
    /**
     * Filled by the controller's listener; tests use its size to count change notifications.
     */
    private final List<String> changes = new ArrayList<>();
    /**
     * Records passed to the EventLog callback, in the order they arrive.
     */
    private final List<JSONObject> heard = new ArrayList<>();
    /**
     * Counts calls of the single processor passed to the controller in start.
     */
    private int processed;
    private SdkServer server;
    private CacheConfig config;
    private File stateFile;
    /**
     * Passed to the controller for both of its executor arguments, and used by settle to queue
     * markers.
     */
    private ExecutorHolder2 worker;
    private MetricsStore metrics;
    private ExperimentController controller;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        config = new CacheConfig();
        // The server URL is set before start builds the StateStore, RequestSender and controller
        // from this config.
        config.serverUrl = server.getUrl();
        stateFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state");
        worker = new ExecutorHolder2(null);
        worker.getExecutor().start();
    }

    @After
    public void tearDown() {
        // Every test calls start first, so controller is set here. The controller is shut down
        // before the worker quits and the server closes.
        controller.shutdownController();
        worker.getExecutor().quit();
        server.close();
    }

    /**
     * With stored true, a state is saved before the controller is built, so the controller starts
     * from it instead of an empty store.
     */
    private void start(boolean stored) throws Exception {
        StateStore stateStore = new StateStore(stateFile, config);
        if (stored) {
            // The saved state has experiment 1 active, device "device" and session 5; later tests
            // check these through getActiveExperimentIds and getSessionId.
            stateStore.save(new ExperimentState(Configs.withExperiments(), Set.of(1L), "device", 5L));
        }
        Context context = RuntimeEnvironment.getApplication();
        EventLog log = new EventLog(config, new FileStorage(new File(context.getFilesDir(), "events")),
                Executors.newSingleThreadExecutor(), heard::add);
        metrics = new MetricsStore();
        // A source with no attributes: has is false and get is null for every name, and each call
        // returns a new empty map.
        AttributeSource source = new AttributeSource() {
            public boolean has(String name) {
                return false;
            }

            public Object get(String name) {
                return null;
            }

            public Map<String, Object> getAttributes() {
                return new HashMap<>();
            }
        };
        // The run callback records test/variant/first, and the only processor counts its calls in
        // processed.
        controller = new ExperimentController(stateStore, log, new AttributeList(), metrics, new AttributeStore(), new FeatureFlags(),
                new SegmentRegistry(), new EnrollmentStore(), (test, variant, first) -> runs.add(test + "/" + variant + "/" + first),
                List.of(() -> processed++), source, "sdk", "key", "user", Map.of(), Map.of(), worker, worker,
                new ConfigSource(null), new RequestSender(config), context, config, new DeviceInfo(Map.of()), true, false);
        controller.addObserver(new EventObserver() {
            public void onParticipation(long experimentId) {
                observed.add("participation " + experimentId);
            }

            public void onEvent(String name, EventType type, Map<String, Object> properties) {
                observed.add(type + " " + name);
            }
        });
        controller.addListener(changes::add);
        // Lets the initial fetch or apply finish before the test starts asserting.
        settle();
    }

    /** Lets the worker, the background executors and the main looper run until nothing is left. */
    private void settle() throws Exception {
        // Three passes, because a job on one executor can queue work on another. Each pass waits
        // up to 5 seconds for a marker on the worker, drains both static executors, then idles the
        // main looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            worker.execute(done::countDown);
            // The result of await is ignored, so a timeout here surfaces only through the test's
            // later assertions.
            done.await(5, TimeUnit.SECONDS);
            ExecutorHolder.backgroundExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            ExecutorHolder.taskExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds in all, then asserts once more,
        // so a condition that is never met fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void withoutStoredStateItFetchesTheMetadataWhichDoesNotParse() throws Exception {
        start(false);
        // With no stored state the only request is the metadata fetch, carrying the app key and
        // user id given in start.
        assertEquals(List.of("GET /metadata?appKey=key&userId=user"), server.getRequests());
        // every metadata key is "", so the document {} is refused: nothing applies and nobody is told
        assertNull(controller.getCurrentState());
        assertEquals(0, processed);
        assertNull(controller.getVariant("1"));
        assertTrue(controller.getExperimentList().isEmpty());
        assertTrue(controller.getTestInfo().isEmpty());
        assertTrue(controller.getExperimentData().isEmpty());
    }

    @Test
    public void startsFromTheStoredStateAppliesItAndTellsTheListeners() throws Exception {
        start(true);
        // The stored state is applied once, so the processor has run exactly once.
        assertEquals(1, processed);
        assertEquals(Set.of(1L), controller.getActiveExperimentIds());
        // Only experiment 1 is active, so it gets a non-default variant while 2 falls back to its
        // default; the feature flags mirror this as true and false.
        assertTrue(controller.getVariant("1") != null && !controller.getVariant("1").isDefault());
        assertTrue(controller.getVariant("2").isDefault());
        assertEquals(Map.of("1", true, "2", false), controller.getFeatureFlags());
        assertEquals(1, controller.getExperimentList().size());
        assertEquals(Set.of(1L, 2L), controller.getExperimentData().keySet());
        // Applying the stored state also leads to a results upload to the server.
        assertTrue(server.getRequests().contains("POST /results"));
        assertEquals(Long.valueOf(5), controller.getSessionId());
    }

    @Test
    public void enrollmentsAndParticipationsAreKeptAndStored() throws Exception {
        start(true);
        // enroll must update both the in-memory set and the state file, which is read back through
        // a fresh StateStore.
        controller.enroll(2L);
        settle();
        assertEquals(Set.of(1L, 2L), controller.getActiveExperimentIds());
        assertEquals(Set.of(1L, 2L), new StateStore(stateFile, config).load().getActiveExperimentIds());

        controller.participate(2L);
        controller.participate(2L);
        settle();
        // a participation already pending tells the run listener again, as not new
        assertEquals(List.of("2/2/true", "2/2/false"), runs);
        assertTrue(controller.getTestInfo().get("2").userHasParticipated());
        assertFalse(controller.getTestInfo().get("1").userHasParticipated());
        // the participation count is stored under the experiment and variant ids
        assertEquals(Map.of("22", 2), controller.getAttributesOfType(AttributeType.k));

        // The name "1" resolves to experiment 1 with variant 1, recorded as a first participation.
        controller.participateByName("1");
        settle();
        assertEquals(List.of("2/2/true", "2/2/false", "1/1/true"), runs);

        // unenroll removes only 2. clearEnrollments then empties the stored set as well.
        controller.unenroll(2L);
        settle();
        assertEquals(Set.of(1L), controller.getActiveExperimentIds());
        controller.clearEnrollments();
        settle();
        assertTrue(new StateStore(stateFile, config).load().getActiveExperimentIds().isEmpty());
    }

    @Test
    public void eventsAreRecordedToldAndUploaded() throws Exception {
        start(true);
        int uploads = server.getUploads().size();
        // Each call except trackEventWithParams reaches the observer in call order: type l for the
        // metric calls, the silent increment included, and type e for the custom event.
        controller.trackMetricValue("m", 2);
        controller.trackIncrement("n");
        controller.setMetricValue("s", 5);
        controller.trackCustomEvent("c", EventType.e, Map.of());
        controller.trackEventWithParams("p", Map.of("k", "v"));
        controller.trackIncrementSilently("q");
        assertEquals(List.of("l m", "l n", "l s", "e c", "l q"), observed);
        // The EventLog delivers on its own single-thread executor, so the test polls until at
        // least seven records have arrived.
        await(() -> heard.size() >= 7);
        // the start's record of the user's experiments keeps its own sequence number
        assertEquals(1, heard.get(0).getLong("sequence"));

        // sendRequest adds exactly one upload, which is read at the index captured before the
        // call.
        controller.sendRequest();
        assertEquals(uploads + 1, server.getUploads().size());
        JSONObject upload = new JSONObject(server.getUploads().get(uploads));
        assertEquals(2.0, upload.getJSONObject("metrics").getDouble("m"), 0);
        // an event of this type is named from its properties under hidden keys: only the type's prefix is left
        assertEquals(1.0, upload.getJSONObject("metrics").getDouble("e."), 0);
        assertTrue(upload.getJSONArray("records").length() >= 6);
        // After a successful upload the sent version matches the current snapshot version.
        assertEquals(metrics.snapshot().getVersion(), metrics.getSentVersion());

        // an upload the server refuses leaves the results unsent
        server.setStatus(500);
        // The new increment raises the snapshot version, and the refused upload leaves the sent
        // version behind it.
        controller.trackIncrement("n");
        controller.sendRequest();
        assertTrue(metrics.getSentVersion() < metrics.snapshot().getVersion());
    }

    @Test
    public void attributeChangesRefreshOnlyWhenTheyChangeSomething() throws Exception {
        start(true);
        // The first set counts as one change. Setting the same value again and setting the typed
        // attribute do not add a notification.
        controller.setUserAttribute("a", 1);
        settle();
        assertEquals(1, changes.size());
        controller.setUserAttribute("a", 1);
        controller.setTypedAttribute(AttributeType.k, "count", 3);
        settle();
        assertEquals(1, changes.size());
        assertEquals(Map.of("a", 1, "count", 3), controller.getUserAttributes());
        // a refresh stores the device's attributes even when the user's changed too
        controller.refreshExperiments(Map.of("a", 2), Map.of("d", 4));
        settle();
        assertEquals(Map.of("d", 4), controller.getAttributesOfType(AttributeType.e));

        // The refresh and markTypesChanged together leave two notifications, one more than before
        // them.
        controller.markTypesChanged(List.of(AttributeType.e));
        settle();
        assertEquals(2, changes.size());

        // Changing the user id adds one notification and fetches metadata for the new user.
        controller.setUserId("other");
        settle();
        assertEquals(3, changes.size());
        assertEquals("other", controller.getUserId());
        assertTrue(server.getRequests().contains("GET /metadata?appKey=key&userId=other"));
    }

    @Test
    public void shutdownStopsEveryJob() throws Exception {
        start(true);
        // After shutdown, enrolling, tracking, setting attributes and sending all have no effect:
        // no variant, no metric version change, no request and no change notification.
        controller.shutdownController();
        // Captured after shutdown, so the work that start did is excluded from the comparison.
        long version = metrics.snapshot().getVersion();
        int requests = server.getRequests().size();
        controller.enroll(2L);
        controller.trackMetricValue("m", 1);
        controller.setUserAttribute("a", 1);
        controller.sendRequest();
        settle();
        assertNull(controller.getVariant("1"));
        assertTrue(controller.getExperimentList().isEmpty());
        assertEquals(version, metrics.snapshot().getVersion());
        assertEquals(requests, server.getRequests().size());
        assertTrue(changes.isEmpty());
    }
}
