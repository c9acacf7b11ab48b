/*
 * Drives ViewEventManager against a hand-built ExperimentController, and later against the one
 * that start creates. The tests check which activities, pages and objects get states, which
 * bindings are uploaded or discarded, and how experiment styles reach the views. setUp starts a
 * worker executor and saves a stored state with experiments. It also wires in an EventLog subclass
 * that appends "upload X" or "discard X" to `records`, where X is the simple name of the first
 * binding list's type. Work moves back and forth between the worker thread and the main looper, so
 * each action is followed by settle. Screen and Page supply an activity whose fragment becomes the
 * tracked page.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewEventManagerTest {
    /**
     * The annotation makes this activity eligible when the manager is built with its enabled flag
     * set to true.
     */
    @ApptimizeExplicitlyEnabled
    public static class Enabled extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> records = new ArrayList<>();
    private final CacheConfig config = new CacheConfig();
    private final ActivityTracker2 tracker = new ActivityTracker2();
    private final LifecycleMonitor lifecycle = new LifecycleMonitor(app);
    /**
     * This one holder is passed to the controller as both of its executor arguments.
     */
    private final ExecutorHolder2 worker = new ExecutorHolder2(null);
    private ExperimentController controller;

    @Before
    public void setUp() throws Exception {
        // The executor must be running before the controller queues work on it; tearDown quits it.
        worker.getExecutor().start();
        StateStore states = new StateStore(new File(app.getFilesDir(), "views"), config);
        // The controller starts from this saved state, which is why the states later hold the
        // experiment ids 1 and 2.
        states.save(new ExperimentState(Configs.withExperiments(), Set.of(1L), "device", 5L));
        // Runnable::run makes the log's executor run tasks inline. The overrides record binding
        // uploads and discards instead of performing them.
        EventLog log = new EventLog(config, new MemoryStorage(), Runnable::run, record -> { }) {
            @Override
            void recordBindings(List<BindingList> bindings) {
                records.add("upload " + bindings.get(0).type.getSimpleName());
            }

            @Override
            void discardBindings(List<BindingList> bindings) {
                records.add("discard " + bindings.get(0).type.getSimpleName());
            }
        };
        AttributeStore attributes = new AttributeStore();
        controller = new ExperimentController(states, log, new AttributeList(), new MetricsStore(), attributes, new FeatureFlags(),
                new SegmentRegistry(), new EnrollmentStore(), null, null, attributes, "sdk", "key", "user", Map.of(), Map.of(),
                worker, worker, new ConfigSource(null), new RequestSender(config), app, config, new DeviceInfo(Map.of()), true, false);
        // Lets the controller finish loading the saved state before any test runs.
        settle();
    }

    @After
    public void tearDown() {
        // Both the hand-built controller and the one made by start are shut down, so no worker
        // threads outlive the test.
        controller.shutdownController();
        if (Apptimize.core != null) {
            Apptimize.core.getStore().shutdownController();
            Apptimize.core = null;
            Apptimize.safeMode = null;
        }
        worker.getExecutor().quit();
    }

    /**
     * Each round queues a countdown on the worker and waits up to 5 s, so everything queued
     * earlier has run. It then idles the main looper to run any follow-up posts. Three rounds
     * cover work that bounces back and forth. A timed-out await does not fail the test.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            worker.execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ViewEventManager views(boolean enabled) {
        ImageLoader images = new ImageLoader(app, tracker, ExecutorHolder.backgroundExecutor, new LoaderOptions(), config);
        // When enabled is true, only activities carrying the explicit annotation are followed, as
        // the second test shows.
        return new ViewEventManager(app.getClassLoader(), lifecycle, null, config, controller, tracker, images, enabled);
    }

    /**
     * Reads the experiment ids from the root state's requests, in order; the cast expects every
     * request to be an Experiment.
     */
    private static List<Long> ids(StyleConsumer state) {
        return state.root.getState().getRequests().stream().map(r -> ((Experiment) r).getId()).collect(Collectors.toList());
    }

    @Test
    public void followsActivitiesPagesAndObjectsEachWithItsStateAndBindings() throws Exception {
        ViewEventManager views = views(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new EventDispatchListener(views).update(new PageRef("page"), new FrameLayout(activity));
        // Marking "part" in activityRefs is what gives that object a state of its own; the object
        // 7L is not marked.
        views.activityRefs.put("part", true);
        tracker.post(new ObjectLayoutTask(views, "part", new FrameLayout(activity), 4));
        tracker.post(new ObjectLayoutTask(views, 7L, new FrameLayout(activity), 5));
        settle();
        // a state each for the activity, the page and the object of an enabled activity; the other object has bindings only
        assertEquals(3, views.getAllStates().size());
        assertEquals(List.of("page"), views.getPageObjects());
        assertEquals(Integer.valueOf(4), views.objectViews.find("part").get(0).position);
        // The unmarked object has no entry in objectViews, but find still returns its binding with
        // position 5.
        assertNull(views.objectViews.get(7L));
        assertEquals(Integer.valueOf(5), views.objectViews.find(7L).get(0).position);
        // Setup produced exactly one upload, of a String-typed binding list, and no discards.
        assertEquals(List.of("upload String"), records);
        // the stored experiments' styles reach every state's view
        for (StyleConsumer state : views.getAllStates()) {
            assertEquals(List.of(1L, 2L), ids(state));
        }
    }

    @Test
    public void anActivityNotExplicitlyEnabledIsLeftAloneWhenTheyMustBe() throws Exception {
        ViewEventManager views = views(true);
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        new EventDispatchListener(views).update(new PageRef("page"), new FrameLayout(plain.get()));
        settle();
        // The plain activity gets no state and an empty description, yet pausing it still discards
        // its Activity bindings.
        assertTrue(views.getAllStates().isEmpty());
        assertEquals(0, views.getActivityJson(plain.get()).length());
        plain.pause();
        assertEquals(List.of("upload String", "discard Activity"), records);
        Activity enabled = Robolectric.buildActivity(Enabled.class).setup().get();
        settle();
        // An activity of the annotated class is followed even in this mode.
        assertEquals(1, views.getActivityJson(enabled).length());
    }

    @Test
    public void getActivityJsonDescribesTheActivityAndItsPages() throws Exception {
        ViewEventManager views = views(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new EventDispatchListener(views).update(new PageRef("page"), new FrameLayout(activity));
        settle();
        JSONArray json = views.getActivityJson(activity);
        // Two entries describe the activity that carries a single page.
        assertEquals(2, json.length());
        // every key of a view's description is "", so it ends as its properties, each also under "": the background (no state
        // list, so null) and the bottom padding
        assertEquals("{\"\":[{\"\":null},{\"\":0}]}", json.getJSONObject(0).toString());
    }

    @Test
    public void pauseStopAndRemovalDiscardTheBindingsAndTasksWaitForAnActivity() throws Exception {
        ViewEventManager views = views(false);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        EventDispatchListener pages = new EventDispatchListener(views);
        PageRef page = new PageRef("page");
        pages.update(page, new FrameLayout(screen.get()));
        settle();
        // A second reset of the same page changes nothing more; the records below show only one
        // String discard.
        pages.reset(page);
        settle();
        pages.reset(page);
        settle();
        assertTrue(views.getPageObjects().isEmpty());
        // Once the activity is paused and stopped, a new page update is held back: no page object
        // appears until the activity resumes.
        screen.pause().stop();
        pages.update(new PageRef("later"), new FrameLayout(screen.get()));
        settle();
        assertEquals(List.of("upload String", "discard String", "discard Activity"), records);
        assertTrue(views.getPageObjects().isEmpty());
        screen.start().resume();
        settle();
        assertEquals(List.of("later"), views.getPageObjects());
    }

    @Test
    public void anExperimentChangeRefreshesTheViews() throws Exception {
        ViewEventManager views = views(false);
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        // One attribute change raises the provider version by exactly one.
        int version = views.providerFactory.getVersion();
        controller.setUserAttribute("plan", "gold");
        settle();
        assertEquals(version + 1, (int) views.providerFactory.getVersion());
    }

    @Test
    public void aDashboardConfigAppliesItsStylesToEveryStateUnlessALaterOneCameAndOneThatFailsLoadsNothing() throws Exception {
        ViewEventManager views = views(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new EventDispatchListener(views).update(new PageRef("page"), new FrameLayout(activity));
        settle();
        ServerCommandListener dashboard = new ServerCommandListener(views);
        // The id taken here is older than the one the next preview gets, so the StyleLoader built
        // with it comes too late and its experiment 8 is not applied.
        Integer earlier = views.providerFactory.getNextId();
        // the key is "": the config's bundles, and each bundle's experiments and events, are the one array under it
        dashboard.applyPreview(new JSONObject("{\"\":[{\"\":[{\"\":7}]}]}"));
        settle();
        // no image to fetch with the keys "", so the styles apply at once
        new StyleLoader(views, earlier, ExperimentBundle.fromJsonArray(new JSONArray("[{\"\":[{\"\":8}]}]"))).run();
        // A preview that loads nothing leaves in place the styles of the earlier preview,
        // experiment 7.
        dashboard.applyPreview(new JSONObject());
        settle();
        assertEquals(2, views.getAllStates().size());
        for (StyleConsumer state : views.getAllStates()) {
            assertEquals(List.of(7L), ids(state));
        }
    }

    /** A layout built in code, a box in it, and a page in the box's place. */
    public static class Screen extends Activity {
        /**
         * A first-level child of the root; a later test adds a grandchild to it.
         */
        FrameLayout box;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            // Id 1 is both the fragment's container and the id used to look the fragment up in the
            // tests.
            root.setId(1);
            box = new FrameLayout(this);
            root.addView(box);
            setContentView(root);
            getFragmentManager().beginTransaction().add(1, new Page()).commit();
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A TextView, so the style test can read its text colour.
            return new TextView(inflater.getContext());
        }
    }

    /**
     * Finds the manager that start wired up by taking the owner of the first
     * ExperimentChangeListener among the store's event listeners; get throws if there is none.
     */
    private ViewEventManager started() {
        Apptimize.start(app, "app-key", new ApptimizeOptions(), new CacheConfig());
        return Apptimize.core.getStore().eventListeners.stream().filter(l -> l instanceof ExperimentChangeListener)
                .map(l -> ((ExperimentChangeListener) l).owner).findFirst().get();
    }

    @Test
    public void theStartFollowsTheAppsActivitiesAndTheirFragmentsAsPages() throws Exception {
        ViewEventManager views = started();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's description has two entries, and its one page object is the fragment
        // itself.
        assertEquals(2, views.getActivityJson(screen).length());
        assertEquals(List.of(screen.getFragmentManager().findFragmentById(1)), views.getPageObjects());
        Page shown = new Page();
        // Replacing the fragment switches the tracked page to the new one.
        screen.getFragmentManager().beginTransaction().replace(1, shown).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(shown), views.getPageObjects());
    }

    @Test
    public void newExperimentsReloadTheStyles() throws Exception {
        ViewEventManager views = started();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Apptimize.core.getStore().applyConfig(Configs.withExperiments());
        // Polls for up to 250 rounds of 20 ms, about 5 s, for the applied config's experiments to
        // reach the activity's state.
        for (int i = 0; i < 250 && ids(views.getActivityState(screen)).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of(1L, 2L), ids(views.getActivityState(screen)));
    }

    @Test
    public void aChildAddedLaterBelowTheFirstLevelIsTrackedOnTheNextLayout() throws Exception {
        ViewEventManager views = started();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View later = new View(screen);
        screen.box.addView(later);
        // The global-layout dispatch is what makes the manager notice the grandchild added after
        // setup.
        screen.box.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(views.interceptor.getTarget(later));
    }

    @Test
    public void aStylesTextColourIsConvertedOnItsWayToThePagesView() throws Exception {
        ViewEventManager views = started();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // an experiment's name and value are both read from "", so the style is put as one named for the property would be
        views.providerFactory.values.put("textColor", new JSONArray("[255,0,0]"));
        TextView page = (TextView) screen.getFragmentManager().findFragmentById(1).getView();
        page.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // The array [255,0,0] is converted to Color.RED before it is set on the text view.
        assertEquals(Color.RED, page.getCurrentTextColor());
    }
}
