/*
 * Tests VariantFactory's property readers and the static facade's paths for running code-block
 * tests, registering variables, enrolling and notifying listeners, all under Robolectric. Test1's
 * methods append to the shared `ran` list, so the order of its entries shows which method each
 * runTest call picked. tearDown resets every static field the tests touch: test mode, overrides,
 * the StateFileStore field, the core with its controller, and the variable registry. Without that
 * reset, state would leak from one test into the next. Config application and enrollment finish
 * asynchronously, so several tests poll with short sleeps and main-looper idling.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VariantFactoryTest {
    /**
     * JUnit builds a new test object for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> ran = new ArrayList<>();

    /** A code-block test with two variants; one throws, one declares a checked exception. */
    public class Test1 implements ApptimizeTest {
        /**
         * The path runTest takes whenever no variant method applies.
         */
        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        /**
         * runTest hands this exception back as its return value instead of letting it propagate,
         * as the test at the end of the next block shows.
         */
        public void failing() {
            throw new IllegalStateException("failed");
        }

        /**
         * The expected run list never contains "checked", so runTest does not invoke this method
         * even when it is the override.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    @After
    public void tearDown() {
        Apptimize.isTestModeEnabled = false;
        Apptimize.testOverrides.clear();
        Apptimize.safeMode = null;
        // The controller is shut down before the core is dropped, so its background work stops
        // instead of outliving the test.
        if (Apptimize.core != null) {
            Apptimize.core.getStore().shutdownController();
        }
        Apptimize.core = null;
        VariableRegistry.getRegistry().clear();
    }

    /**
     * A null value gives an empty Properties object, which lets tests check what each reader
     * returns when its setting is absent.
     */
    private static Properties properties(String value) {
        Properties properties = new Properties();
        if (value != null) {
            properties.setProperty("", value);
        }
        return properties;
    }

    @Test
    public void propertiesAreReadUnderTheEmptyKey() {
        // validateProperties trims the value in place, so " 5000 " is read back as "5000".
        Properties spaced = properties(" 5000 ");
        VariantFactory.validateProperties(spaced);
        assertEquals("5000", spaced.getProperty(""));
        try {
            // Any property name the validator does not recognise makes it throw
            // ApptimizeException.
            Properties unknown = new Properties();
            unknown.setProperty("region", "x");
            VariantFactory.validateProperties(unknown);
            fail("took an unknown property");
        } catch (ApptimizeException expected) {
        }
        // each setting reads the one key "", so one property answers them all
        Properties one = properties("5000");
        assertEquals("5000", VariantFactory.getEnvironmentName(one));
        assertEquals("5000", VariantFactory.getRegion(one));
        assertEquals("5000", VariantFactory.getBuildVariant(one));
        assertEquals(Long.valueOf(5000), VariantFactory.getPollIntervalMs(one));
        assertEquals(Long.valueOf(5000), VariantFactory.getUploadIntervalMs(one));
        // The interval readers raise a small value: 20 comes back as 3000, while 5000 is kept
        // unchanged.
        assertEquals(Long.valueOf(3000), VariantFactory.getPollIntervalMs(properties("20")));
        assertEquals(Long.valueOf(3000), VariantFactory.getUploadIntervalMs(properties("20")));
        // Any value other than "true", such as "5000", reads as false, not null.
        assertFalse(VariantFactory.getDebugFlag(one));
        assertTrue(VariantFactory.getDebugFlag(properties("true")));
        assertTrue(VariantFactory.isOfflineMode(properties("true")));
        assertTrue(VariantFactory.isTestMode(properties("true")));
        assertEquals("5000", VariantFactory.getServerUrl(one));

        // With no property, the string, Long and Boolean readers return null, but isTestMode
        // returns false.
        Properties none = properties(null);
        assertNull(VariantFactory.getEnvironmentName(none));
        assertNull(VariantFactory.getPollIntervalMs(none));
        assertNull(VariantFactory.getDebugFlag(none));
        assertFalse(VariantFactory.isTestMode(none));
        try {
            // A non-numeric interval is rejected with ApptimizeException rather than read as null.
            VariantFactory.getPollIntervalMs(properties("soon"));
            fail("took an interval that is not a number");
        } catch (ApptimizeException expected) {
        }
    }

    @Test
    public void codeBlockTestsRunTheirOverrideOrBaseline() {
        // Six runTest calls produce the five entries asserted at the end; the failing call returns
        // its exception instead of throwing it.
        Test1 test = new Test1();
        // not set up: baseline
        assertNull(Apptimize.runTest("t", test, null));
        // After start there is still no config, so no variant is chosen and baseline runs.
        Apptimize.start(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), new CacheConfig());
        // set up, with no metadata: no variant, so baseline
        assertNull(Apptimize.runTest("t", test, null));
        // test mode runs the override's method, and baseline for a test without one
        Apptimize.isTestModeEnabled = true;
        // Overrides are consulted only once test mode is on; "other" has no override and falls
        // back to baseline.
        Apptimize.testOverrides.put("t", "variantA");
        assertNull(Apptimize.runTest("t", test, null));
        assertNull(Apptimize.runTest("other", test, null));
        Apptimize.testOverrides.put("t", "failing");
        RuntimeException thrown = Apptimize.runTest("t", test, null);
        assertEquals("failed", thrown.getMessage());
        Apptimize.testOverrides.put("t", "checked");
        assertNull(Apptimize.runTest("t", test, null));
        assertEquals(List.of("baseline", "baseline", "variantA", "baseline", "baseline"), ran);
    }

    @Test
    public void safeModeRunsBaseline() throws Exception {
        // With a StateFileStore in the static field and no start call, runTest ignores the
        // test-mode override and runs baseline only.
        StateFileStore safeMode = new StateFileStore(RuntimeEnvironment.getApplication(), new CacheConfig(), false, false);
        Apptimize.safeMode = safeMode;
        Apptimize.isTestModeEnabled = true;
        Apptimize.testOverrides.put("t", "variantA");
        assertNull(Apptimize.runTest("t", new Test1(), null));
        assertEquals(List.of("baseline"), ran);
    }

    @Test
    public void variablesRegisterOncePerNameAndDefault() {
        ApptimizeVar<Integer> first = new ApptimizeVar<>("size", "int", 3);
        // Registration returns the instance to use: a second variable with the same name, type and
        // default gets the first instance back.
        assertSame(first, Apptimize.registerVariable(first));
        assertSame(first, Apptimize.registerVariable(new ApptimizeVar<>("size", "int", 3)));
        ApptimizeVar<Integer> other = new ApptimizeVar<>("size", "int", 4);
        // A different default counts as a separate registration, so the registry entry "size:int"
        // ends up holding two variables.
        assertSame(other, Apptimize.registerVariable(other));
        assertEquals(2, VariableRegistry.getRegistry().get("size:int").size());

        // The value set here is read back through VariableAccessor without any core having been
        // started.
        Apptimize.setVariableValue(first, 9);
        assertEquals(9, VariableAccessor.getValue(first));
    }

    @Test
    public void aVariableReadsItsDefaultUnlessAVariantOfItsTypeIsSelected() throws Exception {
        ApptimizeVar<Integer> size = new ApptimizeVar<>("size", "int", 12);
        Apptimize.start(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), new CacheConfig());
        ExperimentController controller = Apptimize.core.getStore();
        // Before any config is applied, the variable reads as its default of 12.
        assertEquals(Integer.valueOf(12), Apptimize.core.getVariableValue(size));

        // metadata with an experiment keyed as the variable; every field of it, its variant's type too, is read from ""
        controller.applyConfig(Configs.config(List.of(), List.of(FilterConfig.parse(
                new JSONObject("{\"\":[{\"\":[{\"\":\"size:int\"}]}]}"), null))));
        // Polls for up to 100 rounds of 20 ms, idling the main looper each round, until the
        // applied config yields a snapshot.
        for (int i = 0; i < 100 && controller.getCurrentSnapshot() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Until enrollment, the experiment's variant is the default one.
        assertTrue(controller.getVariant("size:int").isDefault());
        controller.enroll(0L);
        // Enrollment completes asynchronously, so the test polls until the variant is no longer
        // the default.
        for (int i = 0; i < 100 && controller.getVariant("size:int").isDefault(); i++) {
            Thread.sleep(20);
        }
        // the variant's type is "size:int", not "int": a mismatch, so the default
        assertEquals("size:int", controller.getVariant("size:int").getType());
        assertEquals(Integer.valueOf(12), Apptimize.core.getVariableValue(size));
    }

    @Test
    public void anEnrolledCodeBlockVariantRunsItsMethodAndTheAppHearsOfIt() throws Exception {
        Apptimize.start(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), new CacheConfig());
        ExperimentController controller = Apptimize.core.getStore();
        // A thread-safe list, because callbacks may add to it while the test reads it during
        // polling.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each run is recorded as "name variant first"; the enrolled run below yields "variantA
        // variantA true".
        Apptimize.setOnExperimentRunListener((name, variant, first) -> heard.add(name + " " + variant + " " + first));
        Apptimize.OnExperimentsProcessedListener processed = () -> heard.add("processed");
        Apptimize.addOnExperimentsProcessedListener(processed);
        // a code-block experiment: its name, variant and so its method are all read from "", here "variantA"
        controller.applyConfig(Configs.config(List.of(), List.of(FilterConfig.parse(
                new JSONObject("{\"\":[{\"\":[{\"\":\"variantA\"}]}]}"), null))));
        // Waits for the processed callback so the config is in place before runTest is called.
        for (int i = 0; i < 100 && !heard.contains("processed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Test1 test = new Test1();
        // Before enrollment, the experiment still runs baseline.
        assertNull(Apptimize.runTest("variantA", test, null));
        controller.enroll(0L);
        for (int i = 0; i < 100 && controller.getVariant("variantA").isDefault(); i++) {
            Thread.sleep(20);
        }
        // After enrollment, the variant's name selects Test1's method of that name.
        assertNull(Apptimize.runTest("variantA", test, null));
        assertEquals(List.of("baseline", "variantA"), ran);
        assertEquals("variantA", Apptimize.getTestInfo().get("variantA").getEnrolledVariantName());
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(20);
        }
        // The processed callback arrives before the run callback; only the first two entries are
        // checked.
        assertEquals(List.of("processed", "variantA variantA true"), heard.subList(0, 2));
        Apptimize.removeOnExperimentsProcessedListener(processed);
        // Removing the listener takes it out of the controller's own processedListeners list.
        assertFalse(controller.processedListeners.contains(processed));
    }

    @Test
    public void thePublicCallsGiveDefaultsBeforeSetupAndHandOnAfter() {
        ApptimizeVar<Integer> size = new ApptimizeVar<>("size", "int", 12);
        // Before start, public reads fall back to defaults, and getTestInfo returns an empty map.
        assertEquals(Integer.valueOf(12), Apptimize.getVariableValue(size));
        assertTrue(Apptimize.getTestInfo().isEmpty());
        // Setting an attribute before start must not throw; the call after start is the one
        // asserted.
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.start(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), new CacheConfig());
        assertEquals(Integer.valueOf(12), Apptimize.getVariableValue(size));
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", Apptimize.core.getStore().getUserAttributes().get("plan"));
        // Passing null removes the attribute instead of storing a null value.
        Apptimize.setUserAttribute("plan", null);
        assertFalse(Apptimize.core.getStore().getUserAttributes().containsKey("plan"));
    }
}
