package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import licence.LicenceServer;
import sdkserver.SdkServer;

/**
 * A small host app, run under Robolectric: it sets the SDK up against the stand-ins in stubs/ and uses each of its
 * jobs once, printing what came back. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's code-block test. */
    public static class Checkout implements ApptimizeTest {
        @Override
        public void baseline() {
            print("code-block test ran", "baseline");
        }

        public void greenButton() {
            print("code-block test ran", "greenButton");
        }
    }

    private static void print(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SdkServer server = new SdkServer(); LicenceServer licence = new LicenceServer()) {
            ApptimizeOptions options = new ApptimizeOptions();
            options.setServerUrl(server.getUrl());
            options.setHookEngineClass("hookengine.HookEngine");
            // a metadata document of format version 4: its keys are hidden (""), so "" is the key of every field
            server.setMetadata("{\"\": 4}");
            Apptimize.setup(app, "app-key", options);
            print("setup", Apptimize.core == null ? "refused, the licence is not verified" : "started");
            CacheConfig config = new CacheConfig();
            config.licenseServerUrl = licence.getUrl();
            print("licence check", AppEnvironment.verifyKey(app, "app-key", AppEnvironment.createConfig(app), new OperatingSystem(), config));

            // what follows starts behind the licence check; after the start the app uses only public calls
            Apptimize.start(app, "app-key", options, config);
            List<String> heard = new CopyOnWriteArrayList<>();
            Apptimize.setOnExperimentRunListener((test, variant, first) -> heard.add("ran " + test + " " + variant));
            Apptimize.addOnExperimentsProcessedListener(() -> heard.add("experiments processed"));
            for (int i = 0; i < 100 && server.getRequests().isEmpty(); i++) {
                Thread.sleep(20);
            }
            print("server requests", server.getRequests());
            Apptimize.runTest("checkout", new Checkout(), null);

            ApptimizeVar<Integer> size = new ApptimizeVar<>("size", "int", 12);
            print("variable registered twice is one", Apptimize.registerVariable(size) == Apptimize.registerVariable(new ApptimizeVar<>("size", "int", 12)));
            print("variable value", Apptimize.getVariableValue(size));

            Apptimize.track("opened");
            Apptimize.track("paid", 9.99);
            Apptimize.setMetricValue("level", 3);
            Apptimize.setCustomerUserId("customer-1");
            Apptimize.setUserAttribute("plan", "gold");
            Apptimize.setUserAttribute("plan", null);
            print("user id", Apptimize.getUserId());

            Properties properties = new Properties();
            properties.setProperty("", "1000");
            print("poll interval (floor 3000 ms)", VariantFactory.getPollIntervalMs(properties));
            print("version name", AppEnvironment.getVersionName(app));
            print("device", AppEnvironment.getDeviceModelName());

            print("service binder", new ApptimizeService().onBind(null) != null);
            Apptimize.copyToClipboard(app, "copied text");
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            for (int i = 0; i < 100 && !clipboard.hasPrimaryClip(); i++) {
                Thread.sleep(20);
            }
            print("clipboard", clipboard.getPrimaryClip().getItemAt(0).getText());

            // the visual engine follows the app's activities from the start; no public call shows what it holds
            print("activity opened", Robolectric.buildActivity(Activity.class).setup().get().getLocalClassName());
            // the document has no list under "", so it is not read: no experiments, and the code-block test ran baseline
            print("test info after the metadata", Apptimize.getTestInfo());
            print("the app heard of experiments run or processed", heard);
        }
    }
}
