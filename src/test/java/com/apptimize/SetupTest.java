/*
 * Tests the Apptimize entry points end to end on Robolectric: setup refused without a licence;
 * start against a local SdkServer with metrics, user attributes and uploads; the bound service
 * routing a message to a registered receiver method; and copying to the clipboard. Apptimize.core
 * and Apptimize.safeMode are static, so tearDown shuts down any controller and sets both to null,
 * keeping one test from seeing another's SDK. Waits on background work poll with short sleeps and
 * idle the main looper where the work is posted there.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import hookengine.HookEngine;
import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> received = new ArrayList<>();

    @After
    public void tearDown() {
        if (Apptimize.core != null) {
            Apptimize.core.getStore().shutdownController();
        }
        Apptimize.core = null;
        Apptimize.safeMode = null;
    }

    @Test
    public void setupIsRefusedWithoutAVerifiedLicence() {
        // setup leaves core null whether it is given a key or a null key.
        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        assertNull(Apptimize.core);
        Apptimize.setup(app, null, new ApptimizeOptions());
        assertNull(Apptimize.core);
    }

    @Test
    public void behindTheLicenceTheSdkStartsAndEachCallReachesTheController() throws Exception {
        try (SdkServer server = new SdkServer()) {
            ApptimizeOptions options = new ApptimizeOptions();
            options.setServerUrl(server.getUrl());
            options.setHookEngineClass(HookEngine.class.getName());
            options.getProperties().setProperty("", "3000"); // every property is read under "": the upload interval
            Apptimize.start(app, "app-key", options, new CacheConfig());
            VariantFactory core = Apptimize.core;
            assertNotNull(core);
            // the engine's methods have hidden (empty) names: none is found, so the hook agent does not run
            assertTrue(ShadowLog.getLogsForTag("ReflectionHook").get(0).msg.contains("NoSuchMethodException"));
            assertFalse(AgentState.canRun());
            // A second start while core is already set keeps the same instance.
            Apptimize.start(app, "app-key", options, new CacheConfig());
            assertSame(core, Apptimize.core);
            assertNotNull(Apptimize.safeMode);
            // Polls for up to about 5 seconds for the first metadata request, which carries the
            // app key and an empty user id.
            for (int i = 0; i < 250 && server.getRequests().isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(List.of("GET /metadata?appKey=app-key&userId="), server.getRequests());

            List<String> heard = new ArrayList<>();
            core.getStore().addObserver(new EventObserver() {
                public void onParticipation(long experimentId) {
                }

                public void onEvent(String name, EventType type, Map<String, Object> properties) {
                    heard.add(name + " " + properties);
                }
            });
            // The calls with a null name produce no event; a track without a value reports an
            // empty property map, and setMetricValue's int arrives as 3.0.
            Apptimize.track("opened");
            Apptimize.track("paid", 2.5);
            Apptimize.setMetricValue("level", 3);
            Apptimize.track(null, 1.0);
            Apptimize.setMetricValue(null, 1.0);
            assertEquals(List.of("opened {}", "paid {=2.5}", "level {=3.0}"), heard);
            // The customer id becomes the controller's user id and is also what getUserId returns.
            Apptimize.setCustomerUserId("customer");
            assertEquals("customer", core.getStore().getUserId());
            assertEquals("customer", Apptimize.getUserId());
            core.setUserAttribute("plan", "gold");
            assertEquals("gold", core.getStore().getUserAttributes().get("plan"));
            core.setTypedAttribute(AttributeType.e, "model", "x1");

            // metadata to upload results for, as the dashboard would hand it over
            core.getStore().applyConfig(Configs.withExperiments());
            // Waits, idling the main looper, until the applied config becomes the current state.
            for (int i = 0; i < 100 && core.getStore().getCurrentState() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // one upload after the metadata applies, the next after the upload interval
            for (int i = 0; i < 400 && server.getUploads().size() < 2; i++) {
                Thread.sleep(20);
            }
            // The second upload holds the tracked metrics, with the value-less "opened" counted as
            // 1.0, plus the user and device attributes.
            JSONObject upload = new JSONObject(server.getUploads().get(1));
            assertEquals(1.0, upload.getJSONObject("metrics").getDouble("opened"), 0);
            assertEquals(2.5, upload.getJSONObject("metrics").getDouble("paid"), 0);
            assertEquals(3.0, upload.getJSONObject("metrics").getDouble("level"), 0);
            assertEquals("gold", upload.getJSONObject("userAttributes").getString("plan"));
            assertEquals("{\"model\":\"x1\"}", upload.getJSONObject("deviceAttributes").toString());

            // the user's attributes are saved; a restart with the stored state starts and reads them back
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Shutting down and clearing core makes the next start build a new instance instead of
            // returning the old one, unlike the second start above.
            core.getStore().shutdownController();
            Apptimize.core = null;
            Apptimize.start(app, "app-key", options, new CacheConfig());
            assertEquals("gold", Apptimize.core.getStore().getUserAttributes().get("plan"));
        }
    }

    /**
     * Receiver method registered under the name "count"; the service passes it the bundle's int
     * value.
     */
    public void take(Integer value) {
        received.add(value);
    }

    @Test
    public void theServiceHandsMessagesToTheirReceiver() throws Exception {
        // Building the factory with this test as its target binds "count" to take before the
        // service is bound.
        new ReceiverFactory(this).withMethod("count", SetupTest.class.getMethod("take", Integer.class)).build(new SdkState());
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(null);
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("name", "count");
        data.putInt("value", 7);
        message.setData(data);
        // The message is handled only once the main looper is idled, and take then receives the
        // value 7.
        new Messenger(binder).send(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), received);
    }

    @Test
    public void textIsCopiedToTheClipboard() throws Exception {
        Apptimize.copyToClipboard(app, "copied");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy arrives asynchronously, so the test polls for up to about 5 seconds.
        for (int i = 0; i < 250 && !clipboard.hasPrimaryClip(); i++) {
            Thread.sleep(20);
        }
        assertTrue(clipboard.hasPrimaryClip());
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
