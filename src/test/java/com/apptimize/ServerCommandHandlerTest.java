/*
 * Runs ServerCommandHandler against two local test servers: an SdkServer that records metadata
 * requests and a DashboardServer that accepts connections, records what it receives and can send
 * messages. setUp builds a full ExperimentController on a started ExecutorHolder2 worker and waits
 * for its first metadata request before creating the handler. The handler's CommandTarget is a
 * dynamic proxy that only records method names. Work is posted to Robolectric's main looper, so
 * await idles that looper while polling. tearDown closes the handler, controller, worker and
 * servers, then clears the global VariableRegistry so registered variables do not carry over to
 * the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import dashboard.DashboardServer;
import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandHandlerTest {
    private final List<String> commands = new ArrayList<>();
    private SdkServer sdk;
    private DashboardServer dashboard;
    private CacheConfig config;
    private ExecutorHolder2 worker;
    private MetricsStore metrics;
    private ExperimentController controller;
    private ServerCommandHandler handler;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkServer();
        dashboard = new DashboardServer();
        config = new CacheConfig();
        // With the config pointed at the SdkServer, the controller's metadata fetch goes there,
        // and setUp waits for it below.
        config.serverUrl = sdk.getUrl();
        // The worker's executor is started before the controller that uses it is built, and
        // tearDown quits it.
        worker = new ExecutorHolder2(null);
        worker.getExecutor().start();
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        AttributeSource none = new AttributeSource() {
            public boolean has(String name) {
                return false;
            }

            public Object get(String name) {
                return null;
            }

            public Map<String, Object> getAttributes() {
                return Map.of();
            }
        };
        metrics = new MetricsStore();
        controller = new ExperimentController(new StateStore(new File(dir, "state"), config),
                new EventLog(config, new FileStorage(new File(dir, "events")), Executors.newSingleThreadExecutor(), record -> { }),
                new AttributeList(), metrics, new AttributeStore(), new FeatureFlags(), new SegmentRegistry(), new EnrollmentStore(),
                null, null, none, "sdk", "key", "user", Map.of(), Map.of(), worker, worker, new ConfigSource(null),
                new RequestSender(config), context, config, new DeviceInfo(Map.of()), true, false);
        // The controller fetches metadata once when it starts; waiting for that request here keeps
        // the later checks for exactly one or two requests accurate.
        await(() -> sdk.getRequests().size() == 1);
        handler = handler(dashboard.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        handler.close();
        controller.shutdownController();
        worker.getExecutor().quit();
        dashboard.close();
        sdk.close();
        VariableRegistry.getRegistry().clear();
    }

    private ServerCommandHandler handler(String url) {
        // Builds a handler for the given dashboard URL using the shared controller, metrics and
        // config; the last test calls it again with a URL whose server is closed.
        ServerCommandHandler made = new ServerCommandHandler("client", "key", "device", url, new ConnectionSettings("", 5000),
                new ConfigManager(controller, new DeviceInfo(Map.of())), new ResultsManager(metrics), config, false);
        // The proxy records each CommandTarget call by name, so tests can check which commands a
        // message triggered.
        made.setCommandTarget((CommandTarget) Proxy.newProxyInstance(CommandTarget.class.getClassLoader(),
                new Class<?>[] {CommandTarget.class}, (proxy, method, args) -> {
                    commands.add(method.getName());
                    return null;
                }));
        return made;
    }

    /** Runs what was posted to the main thread until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 seconds, before the final assert fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void connect() throws Exception {
        handler.setPaused(false);
        // Being connected is not enough: the wait also lasts until the dashboard has received
        // something, so the connection is in use before the test goes on.
        await(() -> handler.isConnected() && !dashboard.getReceived().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<String> queued() throws Exception {
        // Reads the private queue by reflection and maps each queued message to the string form of
        // its value under the "" key.
        Field queue = ServerCommandHandler.class.getDeclaredField("queue");
        queue.setAccessible(true);
        return ((RingBuffer<JSONObject>) queue.get(handler)).snapshot().stream()
                .map(message -> String.valueOf(message.opt(""))).collect(Collectors.toList());
    }

    @Test
    public void connectsOnlyWhenNeitherPausedDisabledNorClosed() throws Exception {
        // Attached to the lifecycle monitor, the handler connects once an activity is set up and
        // drops the connection when that activity pauses and stops; start alone, with no activity,
        // opens nothing.
        handler.attach(new LifecycleMonitor(RuntimeEnvironment.getApplication()));
        handler.start();
        Thread.sleep(100);
        assertEquals(0, dashboard.getAccepted());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        await(handler::isConnected);
        first.pause().stop();
        assertFalse(handler.isConnected());
        await(() -> dashboard.getOpen() == 0);
        Robolectric.buildActivity(Activity.class).setup();
        await(handler::isConnected);

        handler.setDisabled(true);
        assertFalse(handler.isConnected());
        handler.setDisabled(false);
        await(handler::isConnected);
        // Three accepted connections: the first activity, the second activity, and the reconnect
        // after re-enabling.
        assertEquals(3, dashboard.getAccepted());

        handler.close();
        assertFalse(handler.isConnected());
        // After close, neither unpausing nor start reconnects, so the accepted count stays at
        // three.
        handler.setPaused(false);
        handler.start();
        Thread.sleep(100);
        assertEquals(3, dashboard.getAccepted());
        assertFalse(handler.isConnected());
    }

    @Test
    public void everyMessageTakesTheBranchOfTheEmptyType() throws Exception {
        connect();
        // the type is read from the key "", so it is "", and the first type tested is "": the metadata is fetched again
        // and the views refreshed, whatever the message says
        dashboard.send("{\"type\":\"ready\"}");
        // A second metadata request shows that the fetch was repeated.
        await(() -> sdk.getRequests().size() == 2);
        assertEquals(List.of("refresh"), commands);

        // a message with a type under "" matches none of the (empty) types: the connection starts again
        dashboard.send("{\"\":\"ready\"}");
        // A second accepted connection shows that the handler dropped the connection and opened it
        // again, with no command and no metadata request added.
        await(() -> dashboard.getAccepted() == 2 && handler.isConnected());
        assertEquals(List.of("refresh"), commands);
        assertEquals(2, sdk.getRequests().size());
    }

    @Test
    public void sendsEventsVariablesNamesAndRecordsAndQueuesTrackingAndTimeSync() throws Exception {
        VariableRegistry.register(new ApptimizeVar<>("color", "string", "red"));
        connect();
        // every key is "", so each object keeps only the last value put under it
        controller.trackCustomEvent("tap", EventType.e, Map.of("k", 1));
        controller.setUserAttribute("level", 3);
        handler.sendVariableNames();
        Experiment experiment = Configs.withExperiments().getFilterList().get(0);
        handler.sendRecords(List.of(new TrackedResult(experiment)), new EvaluationContext(Map.of(), Map.of("level", 3),
                List.of(), Map.of(), null, "user", ResultSource.PREVIEW, -1));
        // Four messages arrive in order: the variables, the event, the attribute names, and the
        // preview records carrying the user's attributes.
        await(() -> dashboard.getReceived().size() == 4);
        assertEquals(List.of("{\"\":[{\"name\":\"color\",\"type\":\"string\",\"value\":\"red\",\"default\":\"red\"}]}",
                "{\"\":{\"\":{\"k\":1}}}",
                "{\"\":[\"level\"]}",
                "{\"\":{\"\":[{\"id\":1,\"name\":\"1\",\"variant\":\"1\",\"variantId\":1,\"userId\":\"user\","
                        + "\"source\":\"PREVIEW\",\"attributes\":{\"level\":3}}]}}"), dashboard.getReceived());

        // tracking messages and time syncs wait for the dashboard to say it is ready, which no message can say: each
        // takes the branch of the empty type
        controller.participate(7L);
        handler.sendTimeSync(5L);
        // The message takes the empty-type branch, so a second metadata request shows it was
        // handled, and nothing more is sent to the dashboard.
        dashboard.send("{}");
        await(() -> sdk.getRequests().size() == 2);
        List<String> queued = queued();
        // The participation id 7 and the time sync 5 sit behind one earlier queued entry, whose
        // value is a positive number.
        assertEquals(List.of("7", "5"), queued.subList(1, 3));
        assertTrue(Long.parseLong(queued.get(0)) > 0);
        assertEquals(4, dashboard.getReceived().size());
    }

    @Test
    public void aMessageThatArrivesAfterCloseIsDropped() throws Exception {
        connect();
        dashboard.send("{}");
        // Polls until the incoming message has been posted to the main looper but not yet run.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // Closing before the looper runs the posted message drops it: no command is recorded and
        // no second metadata request is made.
        handler.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(commands.isEmpty());
        assertEquals(1, sdk.getRequests().size());
        await(() -> dashboard.getOpen() == 0);
    }

    private static long warnings() {
        // Counts WARN entries under the connection's tag; the test waits for one after each
        // connection attempt.
        return ShadowLog.getLogsForTag(ServerConnection.TAG).stream().filter(log -> log.type == Log.WARN).count();
    }

    @Test
    public void aFailedConnectionIsDroppedAndTriedAgainOnResume() throws Exception {
        String url = dashboard.getUrl();
        // With the dashboard closed first, nothing is listening at the URL, so connecting fails.
        dashboard.close();
        handler = handler(url);
        handler.setPaused(false);
        await(() -> warnings() == 1);
        assertFalse(handler.isConnected());
        handler.sendVariableNames();
        handler.setPaused(true);
        handler.setPaused(false);
        await(() -> warnings() == 2);
        assertFalse(handler.isConnected());
    }
}
