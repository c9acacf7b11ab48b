/*
 * Runs AppEnvironment's static helpers inside a Robolectric application: process and activity
 * look-ups, app and device descriptions, CPU ABI checks, the stored user id, licence key checks
 * and the signature check. Each test first sets up what the helper reads, such as the shadow
 * package manager, a static field or the preference store. The ABI test sets AppEnvironment's
 * cached ABI to null before and after its checks, so its forced value does not reach other tests.
 * Several asserts record what the helpers give when the service, type or pattern names they use
 * are empty.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import licence.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class AppEnvironmentTest {
    /**
     * The Robolectric application, passed as the Context to every helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Carries the opt-in annotation, so isExplicitlyEnabled is true for this activity and false
     * for a plain Activity.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends Activity {
    }

    @Test
    public void processesAreLookedUpThroughAServiceNamedEmpty() {
        // the activity service's name is "", which gives no service
        try {
            // Both look-ups go through the activity service, so without that service they throw
            // NullPointerException instead of returning a name.
            AppEnvironment.getProcessName(app);
            fail("found the process without the activity service");
        } catch (NullPointerException expected) {
        }
        try {
            AppEnvironment.isMainProcess(app);
            fail("found the main process without the activity service");
        } catch (NullPointerException expected) {
        }
        // The service class's process name comes back as the empty string, not null.
        assertEquals("", AppEnvironment.getServiceProcessName(app, ApptimizeService.class.getName()));
    }

    @Test
    public void anActivityInAnotherProcessIsExternal() throws Exception {
        // Starts from the installed package info, so the application's process name is the real
        // one.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        ActivityInfo activity = new ActivityInfo();
        // An activity in the application's own process does not count as external.
        activity.processName = info.applicationInfo.processName;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(app.getPackageManager()).installPackage(info);
        assertFalse(AppEnvironment.hasExternalActivity(app));
        // A suffix moves the activity into a process of its own; the package is installed again so
        // the shadow package manager serves the changed activity.
        activity.processName = info.applicationInfo.processName + ":other";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(AppEnvironment.hasExternalActivity(app));
    }

    @Test
    public void describesTheAppAndDevice() {
        assertEquals(versionName(), AppEnvironment.getVersionName(app));
        ApptimizeOptions options = new ApptimizeOptions();
        // With no name set in the options, the device name is the model, a space and the first six
        // characters of the id: "0123456789" gives "012345".
        assertEquals(Build.MODEL + " 012345", AppEnvironment.getDeviceName(options, "0123456789"));
        // A name set in the options replaces the derived name entirely.
        options.setDeviceName("phone");
        assertEquals("phone", AppEnvironment.getDeviceName(options, "0123456789"));
        assertTrue(AppEnvironment.getDeviceModelName().endsWith(Build.MODEL));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), AppEnvironment.getSdkVersion());
        assertTrue(AppEnvironment.isMainThread());
    }

    /**
     * Reads the version name straight from the package manager and turns the checked exception
     * into an AssertionError.
     */
    private String versionName() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void abiChecksCompareWithTheEmptyNames() {
        // Clearing the cache makes getCpuAbi read Build.SUPPORTED_ABIS again, here forced to a
        // single entry.
        ReflectionHelpers.setStaticField(AppEnvironment.class, "cpuAbi", null);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        // The first supported ABI is the one reported.
        assertEquals("arm64-v8a", AppEnvironment.getCpuAbi());
        // every ABI starts with "", and none equals it: an ABI is x86, so never Arm
        assertTrue(AppEnvironment.isX86());
        assertFalse(AppEnvironment.isArm());
        // "arm64-v8a" counts as 64-bit and not as ARMv7.
        assertTrue(AppEnvironment.is64Bit());
        assertFalse(AppEnvironment.isArmV7());
        ReflectionHelpers.setStaticField(AppEnvironment.class, "cpuAbi", null);
    }

    @Test
    public void findsActivitiesAndTheirOptIn() {
        // create() runs onCreate, so both activities are live instances.
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        Activity enabled = Robolectric.buildActivity(EnabledActivity.class).create().get();
        // An Activity resolves to itself, while the Application context resolves to no activity.
        assertSame(plain, AppEnvironment.findActivity(plain));
        assertNull(AppEnvironment.findActivity(app));
        assertFalse(AppEnvironment.isExplicitlyEnabled(plain));
        assertTrue(AppEnvironment.isExplicitlyEnabled(enabled));
        // A null activity counts as not enabled rather than throwing.
        assertFalse(AppEnvironment.isExplicitlyEnabled(null));
        // The application context has no window, so it reports no focus.
        assertFalse(AppEnvironment.hasWindowFocus(app));
    }

    @Test
    public void theCachedValueIsMadeOnceAndCanBeReplaced() {
        // A fresh configuration for the preference store, so this test works from its own store.
        PreferenceStore.initialize(new CacheConfig());
        String made = AppEnvironment.fetchOrCacheValue(app, null);
        // A newly made value is 36 characters long.
        assertEquals(36, made.length());
        // The second call returns the stored value instead of making a new one.
        assertEquals(made, AppEnvironment.fetchOrCacheValue(app, null));
        // getStoredUserId reads that same value, so both calls share one stored entry.
        assertEquals(made, AppEnvironment.getStoredUserId(app));
        // storeUserId overwrites that shared entry.
        AppEnvironment.storeUserId(app, "user");
        assertEquals("user", AppEnvironment.getStoredUserId(app));
    }

    @Test
    public void theLicenceIsNeverVerified() throws Exception {
        PreferenceStore.initialize(new CacheConfig());
        // A separate configuration that receives the licence server URL below.
        CacheConfig config = new CacheConfig();
        // no licence key in the build: refused at once
        assertFalse(AppEnvironment.verifyKey(app, "app-key", AppEnvironment.createConfig(app), new OperatingSystem(), config));

        // The local licence server records each request, so the test can count which keys reached
        // it.
        try (LicenceServer server = new LicenceServer()) {
            Bundle metaData = new Bundle();
            // The licence key goes into the application's meta-data under the entry named by
            // ConfigLoader.LICENSE_KEY.
            metaData.putString(ConfigLoader.LICENSE_KEY, "0123456789abcdef");
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
            info.metaData = metaData;
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            packageInfo.applicationInfo = info;
            // Installing the package again makes the package manager return the new meta-data.
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
            config.licenseServerUrl = server.getUrl();
            // a key that ends with the licence key's start is asked about, and the licence server refuses it
            assertFalse(AppEnvironment.verifyKey(app, "key-0123456789ab", AppEnvironment.createConfig(app), new OperatingSystem(), config));
            // Exactly one request reached the server for the key that ends with the licence key's
            // start.
            assertEquals(1, server.getRequests().size());
            assertFalse(AppEnvironment.verifyKey(app, "key-other", AppEnvironment.createConfig(app), new OperatingSystem(), config));
            // A key whose end does not match is refused without a request, so the count stays at
            // one.
            assertEquals(1, server.getRequests().size());
        }
    }

    @Test
    public void aDebuggableAppPassesTheSignatureCheckAndASignedOneCannot() {
        ApplicationInfo info = app.getApplicationInfo();
        // With the debuggable flag set, the check passes.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(checkSignature());
        // Clearing the flag makes the check depend on the certificate.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // the certificate type's name is "", so no certificate can be read
        assertFalse(checkSignature());
    }

    private boolean checkSignature() {
        // checkSignature is private, so it is called by reflection with the application and a null
        // CacheConfig.
        return ReflectionHelpers.callStaticMethod(AppEnvironment.class, "checkSignature",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, app),
                ReflectionHelpers.ClassParameter.from(CacheConfig.class, null));
    }
}
