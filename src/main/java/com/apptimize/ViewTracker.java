/*
 * Mirrors one Android View inside a tree of targets, holding the view weakly along with its parent
 * target and child position. start, bindTarget and stop recompute a ProviderFactory state by
 * resolving this view's descriptor against the parent's state. That state is then pushed to the
 * children, its request events are recorded and the view is watched for changes. notifyChanged and
 * bindMethod reapply the property values kept in valueOverrides, and the reentrant flag stops
 * writes made during a pass from starting another. toJson builds a recursive snapshot of geometry,
 * class, descriptor path, events, properties and children.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker
implements ViewTarget
{
    static final String tag;
    /**
     * Decoded constants read by index throughout the class as log prefixes, JSON keys, an
     * exception message and values compared against event and binding types.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        tag = ViewTracker.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string constant with a five-character repeating key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int i = 0;
        // Each character is XORed with the key picked by its index modulo 5, so the five keys
        // repeat along the string.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Provides the hook list, activity tracker and view watcher, creates child targets and decides
     * which child views are tracked.
     */
    private final Interceptor interceptor;
    final HookList hooks;
    /**
     * Held weakly so the tracker does not keep the view alive. Each method that reads it checks
     * for null and returns early with an empty result.
     */
    private final WeakReference<View> viewRef;
    private final ActivityTracker2 dispatcher;
    private final ViewWatcher recorder;
    
    private Target parent;
    /**
     * Set by clear. Once set, bindTarget keeps the old parent and position, and notifyChanged
     * ignores calls that are not forced.
     */
    private boolean locked;
    /**
     * Index of this view within its parent ViewGroup, passed to BindingFactory when building this
     * level's descriptor.
     */
    private Integer position;
    /**
     * Revision of the last applied state. It stays null until applyState gets past its early
     * return.
     */
    private Integer revision;
    /**
     * Nodes from the last applied state, scanned by resume and reset for bindings of a matching
     * type.
     */
    private List<Node> bindings;
    ProviderFactory state;
    /**
     * Property values to enforce on the view. The map is passed to each PropertyContext during
     * state resolution and read by applyValues, applyVariables and applyVariable.
     */
    Map<PropertyMethod<?, ?, ?>, Object> valueOverrides;
    /**
     * Targets for the tracked children of a ViewGroup, rebuilt by start and pause.
     */
    private List<ViewTarget> children;
    /**
     * True while applyVariables is writing values. bindMethod ignores calls that arrive during
     * that time.
     */
    boolean reentrant;
    /**
     * Properties whose bindMethod call is still running, so a nested bind of the same property is
     * ignored.
     */
    private Set<PropertyMethod<?, ?, ?>> activeVars;
    
    public ViewTracker(final View referent, final Target parent, final Integer position, final Interceptor interceptor) {
        final int flag = Interceptor.controlFlag;
        this.locked = false;
        this.revision = null;
        this.bindings = new ArrayList<Node>();
        this.reentrant = false;
        this.activeVars = new HashSet<PropertyMethod<?, ?, ?>>();
        this.viewRef = new WeakReference<View>(referent);
        this.parent = parent;
        this.position = position;
        this.valueOverrides = new HashMap<PropertyMethod<?, ?, ?>, Object>();
        this.interceptor = interceptor;
        // The collaborators are read from the interceptor once and kept for the tracker's
        // lifetime.
        this.hooks = interceptor.getHookList();
        this.dispatcher = interceptor.getActivityTracker();
        this.recorder = interceptor.getViewWatcher();
        this.children = new ArrayList<ViewTarget>();
        // Starting empty means the first applyState whose computed state is also empty returns
        // without doing anything.
        this.state = ProviderFactory.empty();
        if (flag != 0) {
            Logger.flowCounter++;
        }
    }
    
    @Override
    public void start() {
        // State is recomputed before the children are rediscovered, so the push-down in applyState
        // reaches the old child list and the new children are not stopped here.
        this.stop();
        this.children = this.findChildren();
    }
    
    @Override
    public void bindTarget(final Target parent, final Integer position) {
        try {
            // After clear, the parent and position stay fixed, but state is still recomputed
            // below.
            if (!this.locked) {
                this.parent = parent;
                this.position = position;
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        this.stop();
    }
    
    @Override
    public void clear() {
        this.locked = true;
    }
    
    private ProviderFactory computeState() {
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return ProviderFactory.empty();
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        // Needs a non-null parent. The result combines the parent's current state with this
        // level's descriptor and a context over the view and its overrides.
        return this.parent.getState().resolve(this.createDescriptor(view), new PropertyContext(this.hooks, view, this.valueOverrides));
    }
    
    @Override
    public void stop() {
        this.applyState(this.computeState());
    }
    
    private void applyState(final ProviderFactory state) {
        final boolean flag = Interceptor.controlFlag != 0;
        // When the old and new states are both empty, nothing is logged, recorded or attached.
        if (this.state.isEmpty() && state.isEmpty()) {
            return;
        }
        // Runs before the assignment, so the logged request count is that of the old state.
        Logger.debug(ViewTracker.tag, ViewTracker.lookupStrings[15] + this.position + ViewTracker.lookupStrings[13] + this.state.getRequests().size() + " " + this.viewRef.get());
        this.state = state;
        // Children are stopped only after the new state is stored, so each child resolves against
        // its parent's new state.
        for (final ViewTarget viewTarget : this.children) {
            viewTarget.stop();
            if (flag) {
                break;
            }
        }
        // The events of all requests in the new state are recorded through the view watcher.
        for (final BaseRequest baseRequest : this.state.getRequests()) {
            Logger.debug(ViewTracker.tag, ViewTracker.lookupStrings[14] + baseRequest);
            this.recorder.record(baseRequest.getEvent());
            if (flag) {
                break;
            }
        }
        this.bindings = this.state.getNodes();
        this.attachListener();
        // The revision is taken from the state just applied.
        this.revision = state.getRevision();
    }
    
    @Override
    public JSONObject toJson() {
        return this.buildJson();
    }
    
    protected List<ViewTarget> findChildren() {
        final int flag = Interceptor.controlFlag;
        final ArrayList<ViewTarget> list = new ArrayList<ViewTarget>();
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return list;
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        // Only a ViewGroup has children, so any other view yields an empty list.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup)view;
            int n = 0;
            final int childCount = viewGroup.getChildCount();
            while (n < childCount) {
                // Untracked children get no target, but n keeps counting ViewGroup indexes. For
                // example, if only children 0 and 2 are tracked, they get positions 0 and 2.
                if (this.interceptor.shouldTrack(viewGroup.getChildAt(n)) || flag != 0) {
                    list.add(this.interceptor.createTarget(viewGroup.getChildAt(n), this, n));
                }
                ++n;
                if (flag != 0) {
                    break;
                }
            }
        }
        return list;
    }
    
    @Override
    public void pause() {
        // Keeps the old list, rebuilds the children, gathers the new subtree into a set and
        // notifies every old child without force. An old child found in that set skips reapplying
        // its values but still notifies its own children.
        final List<ViewTarget> children = this.children;
        this.children = this.findChildren();
        final HashSet<Target> set = new HashSet<Target>();
        this.collectChildren(set);
        final Iterator<ViewTarget> iterator = children.iterator();
        while (iterator.hasNext()) {
            iterator.next().notifyChanged(false, set);
            if (Interceptor.controlFlag != 0) {
                break;
            }
        }
    }
    
    @Override
    public void collectChildren(final Set<Target> set) {
        // Depth-first walk that adds every descendant target but not this tracker itself.
        for (final ViewTarget viewTarget : this.children) {
            set.add(viewTarget);
            viewTarget.collectChildren(set);
            final int flag = Interceptor.controlFlag;
            if (flag != 0) {
                break;
            }
        }
    }
    
    private JSONObject buildJson() {
        // beforeSnapshot runs first, even when the view is gone and an empty object is returned.
        this.dispatcher.beforeSnapshot();
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return new JSONObject();
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        final JSONObject viewDescription = this.describeView(view);
        final JSONArray properties = this.hooks.describeProperties(view);
        // Adds a value field to each property entry before the entries are stored.
        this.applyValues(view, properties);
        if (properties.length() == 0) {
            Logger.debug(ViewTracker.tag, ViewTracker.lookupStrings[7] + view.getClass().getName());
        }
        final JSONArray jsonArray = new JSONArray();
        // Each child builds its own snapshot, so the result nests the whole tracked subtree.
        for (final Target target : this.children) {
            jsonArray.put(target.toJson());
            if (Interceptor.controlFlag != 0) {
                break;
            }
        }
        viewDescription.put(ViewTracker.lookupStrings[8], jsonArray);
        viewDescription.put(ViewTracker.lookupStrings[9], properties);
        return viewDescription;
    }
    
    private void applyValues(final View view, final JSONArray jsonArray) {
        final int flag = Interceptor.controlFlag;
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Looks up the property by the name field of the entry that the hook list produced.
            final PropertyMethod<?, ?, ?> property = this.hooks.findProperty(view, jsonObject.getString(ViewTracker.lookupStrings[10]));
            Object o;
            // Uses containsKey rather than a null check, so an override stored as null still
            // replaces the reported value.
            if (this.valueOverrides.containsKey(property)) {
                o = this.valueOverrides.get(property);
                if (flag != 0) {
                    o = jsonObject.get(ViewTracker.lookupStrings[11]);
                }
            }
            else {
                o = jsonObject.get(ViewTracker.lookupStrings[11]);
            }
            jsonObject.put(ViewTracker.lookupStrings[12], o);
            if (flag != 0) {
                break;
            }
        }
    }
    
    @Override
    public ProviderFactory getState() {
        return this.state;
    }
    
    @Override
    public List<BindingList> getDescriptors() {
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return new ArrayList<BindingList>();
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        // The list returned by the parent is appended to in place, giving a root-to-this-view
        // path. If the view is gone the list is empty, so descendants get a path starting below
        // this level.
        final List<BindingList> descriptors = this.parent.getDescriptors();
        descriptors.add(this.createDescriptor(view));
        return descriptors;
    }
    
    protected BindingList createDescriptor(final View view) {
        return BindingFactory.create(view.getClass(), ViewTracker.lookupStrings[3], this.position);
    }
    
    private JSONObject describeView(final View view) {
        // getLeft and getTop are relative to the parent, so the offset from ViewMetrics is added
        // to each to get the x and y values.
        final Point offset = ViewMetrics.offsetOf(view);
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(ViewTracker.lookupStrings[19], view.getLeft() + offset.x);
        jsonObject.put(ViewTracker.lookupStrings[25], view.getClass().getName());
        jsonObject.put(ViewTracker.lookupStrings[18], BindingList.format(this.getDescriptors()));
        jsonObject.put(ViewTracker.lookupStrings[17], this.getEventTypes(view));
        jsonObject.put(ViewTracker.lookupStrings[22], this.describeOverrides(view));
        jsonObject.put(ViewTracker.lookupStrings[16], view.getWidth());
        jsonObject.put(ViewTracker.lookupStrings[21], view.getTop() + offset.y);
        jsonObject.put(ViewTracker.lookupStrings[24], view.getHeight());
        jsonObject.put(ViewTracker.lookupStrings[23], ViewMetrics.describe(view));
        if (!(view instanceof ViewGroup)) {
            return jsonObject;
        }
        // ViewGroup details are added only on JELLY_BEAN_MR2 and later. Earlier versions and
        // non-group views stop with the basic fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return jsonObject;
        }
        jsonObject.put(ViewTracker.lookupStrings[20], ViewGroupInfo.describe((ViewGroup)view));
        return jsonObject;
    }
    
    private JSONObject describeOverrides(final View view) {
        return new ViewPropertiesJson(this, view);
    }
    
    protected JSONArray getEventTypes(final View view) {
        final JSONArray jsonArray = new JSONArray();
        // Only a clickable view lists an event type. Otherwise the array is empty.
        if (view.isClickable()) {
            jsonArray.put(ViewTracker.lookupStrings[2]);
        }
        return jsonArray;
    }
    
    @Override
    public void notifyChanged(final boolean force, final Set<Target> set) {
        final int flag = Interceptor.controlFlag;
        // A locked tracker reacts only when force is true.
        if (this.locked && !force) {
            return;
        }
        // Targets in the set skip reapplying values, but children are notified either way.
        // Children always get force false, so a locked child ignores the call.
        if (!set.contains(this)) {
            this.applyWithoutExclusions();
        }
        for (final Target target : this.children) {
            target.notifyChanged(false, set);
            if (flag != 0) {
                break;
            }
        }
    }
    
    private void applyWithoutExclusions() {
        this.applyVariables(Collections.EMPTY_SET);
    }
    
    // Writes every overridden value whose current value differs, skipping the excluded properties
    private void applyVariables(final Collection<PropertyMethod> excluded) {
        try {
            final int flag = Interceptor.controlFlag;
            // beforeApply is called even when the view is gone and nothing is written.
            this.dispatcher.beforeApply();
            final View view = this.viewRef.get();
            if (view == null) {
                return;
            }
            // Saves the previous flag and restores it in the finally block, so a nested call
            // leaves the flag as it found it.
            final boolean reentrant = this.reentrant;
            this.reentrant = true;
            try {
                if (!this.valueOverrides.isEmpty()) {
                    for (final Map.Entry<PropertyMethod<?, ?, ?>, Object> entry : this.valueOverrides.entrySet()) {
                        final PropertyMethod propertyMethod = entry.getKey();
                        // Excluded properties are neither compared nor written.
                        if (excluded.contains(propertyMethod) && flag == 0) {
                            continue;
                        }
                        // changed stays true when the comparison throws, so a failed conversion
                        // still causes a write. If the view reports 5 and the override is 5,
                        // nothing is written.
                        boolean changed = true;
                        try {
                            if (JsonConverter.jsonEquals(propertyMethod.getValue(view), entry.getValue())) {
                                changed = false;
                            }
                        }
                        catch (ConversionException ex) {
                            Logger.error(ViewTracker.tag, ViewTracker.lookupStrings[6] + propertyMethod.getName(), ex);
                        }
                        catch (JSONException ex) {
                            Logger.error(ViewTracker.tag, ViewTracker.lookupStrings[5] + propertyMethod.getName(), ex);
                        }
                        if (changed) {
                            propertyMethod.setValue(view, entry.getValue());
                        }
                        if (flag != 0) {
                            return;
                        }
                    }
                    return;
                }
            }
            finally {
                this.reentrant = reentrant;
            }
        }
        catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown as it is, without wrapping.
            throw sneakyThrow(thrown);
        }
    }
    
    private void applyVariable(final PropertyMethod propertyMethod) {
        // Must run on the main thread; any other thread gets an IllegalStateException.
        if (!AppEnvironment.isMainThread()) {
            throw new IllegalStateException(ViewTracker.lookupStrings[0]);
        }
        // A property with no override has nothing to reapply.
        if (!this.valueOverrides.containsKey(propertyMethod)) {
            return;
        }
        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }
        // The write is posted to the dispatcher as a task instead of being made here.
        this.dispatcher.post(new ApplyVariableTask(this, propertyMethod, view));
    }
    
    private void attachListener() {
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return;
            }
        }
        catch (IllegalStateException ex) {
            throw ex;
        }
        // A ViewChangeListener is registered each time applyState gets past its early return and
        // the view still exists.
        this.dispatcher.watch(view, new ViewChangeListener(this, view));
    }
    
    @Override
    public void bindMethod(final PropertyMethod propertyMethod, final Method method) {
        // Calls that arrive while applyVariables is running on this tracker are ignored.
        if (this.reentrant) {
            return;
        }
        if (this.activeVars.contains(propertyMethod)) {
            return;
        }
        try {
            // The marker is removed in finally, so it is cleared even if tracing, the posting or
            // stop throws.
            this.activeVars.add(propertyMethod);
            if (BuildConfig.traceEnabled) {
                MethodTracer.trace(propertyMethod, method);
            }
            this.applyVariable(propertyMethod);
            // State is recomputed after the reapply is posted.
            this.stop();
        }
        finally {
            this.activeVars.remove(propertyMethod);
        }
    }
    
    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }
    
    @Override
    public void resume() {
        for (final Node binding : this.bindings) {
            // Records the event of each binding whose type equals one decoded constant. reset does
            // the same with another constant.
            if (binding.getType().equals(ViewTracker.lookupStrings[4])) {
                this.recorder.record(binding.getEvent());
            }
            if (Interceptor.controlFlag != 0) {
                break;
            }
        }
    }
    
    @Override
    public void reset() {
        for (final Node binding : this.bindings) {
            if (binding.getType().equals(ViewTracker.lookupStrings[1])) {
                this.recorder.record(binding.getEvent());
            }
            if (Interceptor.controlFlag != 0) {
                break;
            }
        }
    }

    /**
     * Package-level entry point to the private applyVariables, with an exclusion set chosen by the
     * caller.
     */
    static void applyVariablesOf(final ViewTracker tracker, final Collection excluded) {
        tracker.applyVariables(excluded);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as it is. The RuntimeException return
        // type lets callers write throw, but nothing is ever returned.
        throw (T) thrown;
    }
}
