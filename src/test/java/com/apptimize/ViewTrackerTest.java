/*
 * Tests ViewTracker, which follows a view and its children through an Interceptor and applies
 * override values taken from a tree of ProviderFactory states. setUp builds a frame holding two
 * counting text views and installs the text and size hooks. It also builds a state tree: a root
 * with revision 7 and the frame at index 0. Under the frame, the first text view has textSize 30,
 * paddingBottom 8, an unknown name, one request and two nodes, and the second text view has
 * textSize 20, equal to its current size. A ViewWatcher subclass collects recorded events in
 * `recorded`, and the `sets` counters show which setters the tracker actually called.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackerTest {
    /** Counts the text size set on it. */
    static class CountingTextView extends TextView {
        /**
         * Counts every setTextSize call, whether the app or the tracker makes it.
         */
        int sets;

        CountingTextView(Context context) {
            super(context);
        }

        @Override
        public void setTextSize(int unit, float size) {
            sets++;
            super.setTextSize(unit, size);
        }
    }

    /**
     * Sizes are set in pixels, so getTextSize returns the same number that was set.
     */
    private static final int PX = TypedValue.COMPLEX_UNIT_PX;
    private final List<Object> recorded = new ArrayList<>();
    private final Experiment request = new Experiment(new JSONObject());
    private final ProviderFactory root = new ProviderFactory(7);
    private ProviderFactory textState;
    private FrameLayout frame;
    private CountingTextView text;
    private CountingTextView same;
    private HookList hooks;
    private Interceptor interceptor;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        frame = new FrameLayout(context);
        text = new CountingTextView(context);
        same = new CountingTextView(context);
        text.setTextSize(PX, 12);
        same.setTextSize(PX, 20);
        // Counters are reset after the setup sizes, so the tests count only the calls the tracker
        // makes.
        text.sets = same.sets = 0;
        frame.addView(text);
        frame.addView(same);
        hooks = new HookList();
        TextModule.install(hooks);
        SizeModule.install(hooks);
        ViewWatcher watcher = new ViewWatcher((ExperimentController) null) {
            @Override
            void record(Object event) {
                recorded.add(event);
            }
        };
        interceptor = new Interceptor(null, hooks, new ActivityTracker2(), watcher, new CacheConfig());
        // at returns the child state for a binding; bindings differ by class and by index, so the
        // two text views get the separate states 0 and 1.
        ProviderFactory frameState = root.at(BindingFactory.create(FrameLayout.class, "", 0));
        textState = frameState.at(BindingFactory.create(CountingTextView.class, "", 0));
        textState.values.put("textSize", 30.0);
        textState.values.put("paddingBottom", 8);
        // No hook handles this name, so it is neither applied nor described; toJson shows only two
        // properties.
        textState.values.put("unknown", 1);
        textState.requests.add(request);
        textState.nodes.add(new Node("", "shown"));
        textState.nodes.add(new Node("other", "hidden"));
        // This value equals the second view's current size, so the tracker never calls its setter.
        frameState.at(BindingFactory.create(CountingTextView.class, "", 1)).values.put("textSize", 20.0);
    }

    /**
     * A minimal parent target whose only real behaviour is returning the given state.
     */
    private static Target top(ProviderFactory state) {
        return new Target() {
            public JSONObject toJson() {
                return new JSONObject();
            }

            public void collectChildren(Set<Target> set) {
            }

            public ProviderFactory getState() {
                return state;
            }

            public List<BindingList> getDescriptors() {
                return new ArrayList<>();
            }

            public void notifyChanged(boolean force, Set<Target> set) {
            }
        };
    }

    private ViewTracker track() {
        // The tracker starts at index 0 under the root state and registers each child with the
        // interceptor.
        ViewTracker tracker = new ViewTracker(frame, top(root), 0, interceptor);
        tracker.start();
        return tracker;
    }

    private ViewTracker textTracker() {
        return (ViewTracker) interceptor.getTarget(text);
    }

    private static Set<Target> children(ViewTracker tracker) {
        Set<Target> set = new HashSet<>();
        tracker.collectChildren(set);
        return set;
    }

    @Test
    public void followsTheViewAndItsChildrenAndAppliesOnlyTheOverridesThatDiffer() {
        ViewTracker tracker = track();
        assertEquals(Set.of(textTracker(), interceptor.getTarget(same)), children(tracker));
        // Starting the tracker records the text view's request once, and the child's state carries
        // the root's revision of 7.
        assertEquals(List.of(request), recorded);
        assertEquals(Integer.valueOf(7), textTracker().getState().getRevision());

        tracker.notifyChanged(false, new HashSet<>());
        assertEquals(30f, text.getTextSize(), 0);
        assertEquals(8, text.getPaddingBottom());
        // Only the differing size is set: the text view sees one call and the second view none.
        assertEquals(1, text.sets);
        assertEquals(0, same.sets);
    }

    @Test
    public void reappliesWhenTheViewIsLaidOutAfterTheAppChangedIt() {
        track().notifyChanged(false, new HashSet<>());
        // The app changes the size after the override was applied; the next layout sets 30 again.
        text.setTextSize(PX, 12);
        text.layout(0, 0, 100, 40);
        assertEquals(30f, text.getTextSize(), 0);
    }

    @Test
    public void anOverrideThatCannotBeReadIsLoggedAndSet() {
        // A padding binding registered under the name "inset" cannot read its value back; the
        // tracker logs a ConversionException under the tag ViewTracker and still sets 9.
        hooks.register(new PaddingBottomBinding(Number.class, View.class, "inset"));
        textState.values.remove("paddingBottom");
        textState.values.put("inset", 9);
        track().notifyChanged(false, new HashSet<>());
        assertEquals(9, text.getPaddingBottom());
        assertTrue(ShadowLog.getLogsForTag("ViewTracker").stream().anyMatch(log -> log.throwable instanceof ConversionException));
    }

    @Test
    public void toJsonPutsEveryPartUnderTheHiddenKeySoOnlyTheLastThePropertiesIsLeft() {
        track().notifyChanged(false, new HashSet<>());
        JSONObject json = textTracker().toJson();
        assertEquals(1, json.length());
        // each entry's name and value both went under "": "30.0" names no property, so the value is kept as it is
        JSONArray properties = json.getJSONArray("");
        assertEquals(2, properties.length());
        // The properties appear in the order textSize, then paddingBottom.
        assertEquals(30.0, properties.getJSONObject(0).getDouble(""), 0);
        assertEquals(8, properties.getJSONObject(1).getInt(""));
    }

    @Test
    public void bindMethodSetsTheOverrideAgainUnlessTheTrackerIsSettingIt() throws Exception {
        track();
        PropertyMethod<?, ?, ?> textSize = hooks.findProperty(text, "textSize");
        ViewTracker tracker = textTracker();
        // While reentrant is true, bindMethod does not reapply the override, so the size stays at
        // 12 even after idling.
        tracker.reentrant = true;
        tracker.bindMethod(textSize, TextView.class.getMethod("setTextSize", int.class, float.class));
        tracker.reentrant = false;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12f, text.getTextSize(), 0);

        // Outside the tracker's own set, bindMethod posts the reapply to the main looper: the size
        // stays 12 until idle and then becomes 30. The padding stays 0 because only the bound
        // property is reapplied.
        tracker.bindMethod(textSize, TextView.class.getMethod("setTextSize", int.class, float.class));
        assertEquals(12f, text.getTextSize(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30f, text.getTextSize(), 0);
        assertEquals(0, text.getPaddingBottom());
    }

    @Test
    public void pauseFollowsTheChildrenNowThereAndSetsTheOverridesOfTheOnesGone() {
        ViewTracker tracker = track();
        tracker.notifyChanged(false, new HashSet<>());
        text.setTextSize(PX, 5);
        same.setTextSize(PX, 5);
        frame.removeView(same);
        TextView added = new TextView(frame.getContext());
        frame.addView(added);

        // Pause rescans the children, dropping the removed view and adding the new one. It sets
        // the override of 20 on the removed view but leaves the remaining text view at the app's
        // 5.
        tracker.pause();
        assertEquals(Set.of(textTracker(), interceptor.getTarget(added)), children(tracker));
        assertEquals(5f, text.getTextSize(), 0);
        assertEquals(20f, same.getTextSize(), 0);
    }

    @Test
    public void resumeAndResetRecordTheEventsOfTheNodesOfTheHiddenType() {
        track();
        recorded.clear();
        textTracker().resume();
        textTracker().reset();
        // Of the two nodes, only the one named "shown" produces an event, once for resume and once
        // for reset.
        assertEquals(List.of("shown", "shown"), recorded);

        recorded.clear();
        // After the refresh task runs on that node, resume records a single null event.
        new NodeRefreshTask(new NodeTree(), textState.nodes.get(0)).run();
        textTracker().resume();
        assertEquals(1, recorded.size());
        assertEquals(null, recorded.get(0));
    }

    @Test
    public void aLockedTrackerKeepsItsPlaceAndAppliesOnlyWhenForced() {
        track();
        ViewTracker tracker = textTracker();
        tracker.clear();
        // After clear, binding to an empty parent state at index 3 keeps the tracker's old state.
        // An unforced change leaves the size at 12, and only a forced one applies 30.
        tracker.bindTarget(top(ProviderFactory.empty()), 3);
        assertFalse(tracker.getState().isEmpty());

        tracker.notifyChanged(false, new HashSet<>());
        assertEquals(12f, text.getTextSize(), 0);
        tracker.notifyChanged(true, new HashSet<>());
        assertEquals(30f, text.getTextSize(), 0);
    }

    @Test
    public void aViewThatIsGoneIsDescribedAsNothingAndLeftAlone() {
        track();
        ViewTracker tracker = textTracker();
        // Once the view reference is cleared, the tracker describes nothing, calls no setters even
        // when forced, and stop empties its state.
        tracker.getViewRef().clear();
        assertEquals(0, tracker.toJson().length());
        assertTrue(tracker.getDescriptors().isEmpty());
        tracker.notifyChanged(true, new HashSet<>());
        assertEquals(0, text.sets);
        tracker.stop();
        assertTrue(tracker.getState().isEmpty());
    }
}
