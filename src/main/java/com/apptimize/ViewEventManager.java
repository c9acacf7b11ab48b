/*
 * Coordinates cached view state and bindings for activities, pages and arbitrary objects, and
 * feeds their records to the experiment controller and session. The constructor wires an event
 * dispatcher, a HookList that gets the Interceptor first and then the installed modules, a
 * SessionTracker, and listeners on the lifecycle monitor, server command handler, image loader and
 * controller. Three ViewMaps cache a StyleConsumer and a binding list per activity, page and
 * object, each created on first request. Most accessors assert the main thread through
 * threadGuard, while lifecycle callbacks and refreshes are handed to threadGuard as posted tasks.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewEventManager {
    final ActivityTracker2 threadGuard;
    final ExperimentController controller;
    private final ViewWatcher viewWatcher;
    /**
     * When true, work is limited to activities that AppEnvironment reports as explicitly enabled;
     * when false, every activity counts as enabled, as isEnabledFor shows.
     */
    final boolean enabled;

    final Interceptor interceptor;
    final SessionTracker session;
    /**
     * Keyed by activity; the same map answers get with a StyleConsumer and find with a binding
     * list, and put stores both kinds.
     */
    private final ViewMap<Activity> activityViews = new ViewMap<Activity>(true);

    final ViewMap<Object> objectViews = new ViewMap<Object>(true);
    ImageLoader imageLoader;
    /**
     * Unlike the other two maps this one is built with false; getActivityJson and getPageObjects
     * read all of its entries regardless of activity.
     */
    ViewMap<PageRef> pageViews = new ViewMap<PageRef>(false);
    ProviderFactory providerFactory = ProviderFactory.create();
    private EventDispatcher eventDispatcher;
    private HookList hooks;

    /**
     * WeakHashMap keys let an entry disappear once its key object is no longer strongly reachable
     * elsewhere.
     */
    final Map<Object, Boolean> activityRefs = new WeakHashMap<Object, Boolean>();

    public ViewEventManager(ClassLoader classLoader, LifecycleMonitor lifecycle, ServerCommandHandler serverCommandHandler, CacheConfig context, ExperimentController controller, ActivityTracker2 threadGuard, ImageLoader imageLoader, boolean enabled) {
        boolean debug = ActivityTracker2.debug;

        this.threadGuard = threadGuard;
        this.imageLoader = imageLoader;
        this.controller = controller;

        eventDispatcher = new EventDispatcher(threadGuard, context);
        eventDispatcher.addListener(new EventDispatchListener(this));

        hooks = new HookList();
        // viewWatcher must exist before the Interceptor, which takes it together with the
        // still-empty HookList.
        viewWatcher = new ViewWatcher(this);
        interceptor = new Interceptor(classLoader, hooks, threadGuard, viewWatcher, context);
        this.enabled = enabled;

        // The Interceptor is added to hooks before any of the modules that installModules adds.
        hooks.add(interceptor);
        installModules(hooks, imageLoader);

        // session has to be created before imageLoader.setListener below, which hands it over.
        session = new SessionTracker(this, serverCommandHandler, context.getRuntime(), this.threadGuard);
        // lifecycle and serverCommandHandler may be null, in which case their listeners are not
        // registered; imageLoader and controller are dereferenced without a check and must not be
        // null.
        if (lifecycle != null) {
            lifecycle.addListener(new LifecycleListener(this));
        }
        if (serverCommandHandler != null) {
            serverCommandHandler.setCommandTarget(new ServerCommandListener(this));
        }

        imageLoader.setListener(session);

        // An initial refresh without fetch is posted only if the controller already holds a
        // snapshot at construction.
        if (controller.getCurrentSnapshot() != null) {
            this.refreshViews(false);
        }

        controller.addListener(new ExperimentChangeListener(this));

        // The agent lifecycle listener and the interceptor event subscription are added only when
        // AgentState.canRun() is true at construction time.
        if (AgentState.canRun()) {
            if (lifecycle != null) {
                lifecycle.addListener(new AgentLifecycleListener(this));
            }
            interceptor.getEventBus().subscribe(new InterceptorEventListener(this));
        }

        if (debug) {
            ++Logger.counter;
        }
    }

    private void refreshViews(final boolean fetch) {
        // Uses postNow with the fetch flag; refreshAll passes true after flushing threadGuard,
        // while the constructor passes false.
        this.threadGuard.postNow(new RefreshViewsTask(this, fetch));
    }

    public JSONArray getActivityJson(Activity activity) {
        boolean debug = ActivityTracker2.debug;
        this.threadGuard.checkActivity(activity);
        this.threadGuard.assertMainThread();

        JSONArray jsonArray = new JSONArray();

        // An activity that is not enabled yields an empty array; otherwise the first element is
        // that activity's state and the rest come from pageViews, which are not filtered by
        // activity.
        if (isEnabledFor(activity)) {
            jsonArray.put(getActivityState(activity).toJson());

            for (StyleConsumer viewState : this.pageViews.values()) {
                jsonArray.put(viewState.toJson());

                if (debug) {
                    break;
                }
            }
        }

        return jsonArray;
    }

    final StyleConsumer getActivityState(final Activity activity) {
        threadGuard.checkActivity(activity);
        threadGuard.assertMainThread();

        // Returns the cached state on a hit; on a miss it creates one from the activity,
        // providerFactory and interceptor and stores it, so repeated calls for one activity share
        // an instance.
        final StyleConsumer styleConsumer = this.activityViews.get(activity);

        if (styleConsumer != null) {
            return styleConsumer;
        }

        final StyleConsumer created = StyleConsumer.create(activity, this.providerFactory, this.interceptor);
        this.activityViews.put(activity, created);

        return created;
    }


    StyleConsumer getPageState(Activity activity, PageRef pageRef, View view) {
        this.threadGuard.assertMainThread();

        // Same cache-or-create pattern as getActivityState, but keyed by PageRef and without
        // checkActivity; activity and view are used only when a new state is created.
        StyleConsumer viewState = this.pageViews.get(pageRef);
        if (viewState != null) {
            return viewState;
        }

        StyleConsumer created = StyleConsumer.create(pageRef, activity, view, this.providerFactory, this.interceptor);
        this.pageViews.put(pageRef, created);

        return created;
    }

    final StyleConsumer getObjectState(Object object, View view, Integer id) {
        this.threadGuard.assertMainThread();

        // Keyed by the object itself, so view and id matter only on the first call for that
        // object.
        StyleConsumer viewState = this.objectViews.get(object);
        if (viewState != null) {
            return viewState;
        }

        StyleConsumer created = StyleConsumer.create(object, view, id, this.providerFactory, this.interceptor);
        this.objectViews.put(object, created);

        return created;
    }

    final List<BindingList> getActivityBindings(final Activity activity) {
        threadGuard.checkActivity(activity);
        threadGuard.assertMainThread();

        // Bindings share the activity state's map and key but are read with find; a miss builds
        // ActivityBindings from the activity's class with no secondary class.
        List<BindingList> bindingsList = this.activityViews.find(activity);

        if (bindingsList != null) {
            return bindingsList;
        }

        final BindingList bindings = BindingFactory.create(strings[4], activity.getClass(), null);
        final ActivityBindings activityBindings = new ActivityBindings(this, bindings);
        this.activityViews.put(activity, activityBindings);

        return activityBindings;
    }

    List<BindingList> getPageBindings(final Activity activity, PageRef page) {
        this.threadGuard.assertMainThread();

        List<BindingList> pageStates = this.pageViews.find(page);

        if (pageStates != null) {
            return pageStates;
        }

        // Page bindings are built from the page object's class plus the hosting activity's class.
        final BindingList bindings = BindingFactory.create(ViewEventManager.strings[3], page.getObject().getClass(), activity.getClass());
        final PageBindings pageBindings = new PageBindings(this, bindings);
        this.pageViews.put(page, pageBindings);

        return pageBindings;
    }

    List<BindingList> getObjectBindings(final Object object, final Integer id) {
        this.threadGuard.assertMainThread();

        List<BindingList> objectStates = this.objectViews.find(object);
        if (objectStates != null) {
            return objectStates;
        }

        // Object bindings take the object's class, no secondary class and the id, so the id given
        // at first creation stays with the cached entry.
        final BindingList bindings = BindingFactory.create(ViewEventManager.strings[5], object.getClass(), null, id);
        final ObjectBindings objectBindings = new ObjectBindings(this, bindings);
        this.objectViews.put(object, objectBindings);

        return objectBindings;
    }

    public List<Object> getPageObjects() {
        boolean debug = ActivityTracker2.debug;

        final List<Object> arrayList = new ArrayList<Object>();

        // Collects the underlying objects of the cached page keys, in the map's iteration order,
        // into a new list.
        final Iterator<PageRef> iterator = this.pageViews.keys().iterator();
        while (iterator.hasNext()) {
            final Object object = iterator.next().getObject();
            arrayList.add(object);
            if (debug) {
                break;
            }
        }

        return arrayList;
    }

    final List<StyleConsumer> getAllStates() {
        final List<StyleConsumer> arrayList = new ArrayList<StyleConsumer>();
        // Concatenates activity, page and object states in that order into a new list on each
        // call.
        arrayList.addAll(this.activityViews.values());
        arrayList.addAll(this.pageViews.values());
        arrayList.addAll(this.objectViews.values());

        return arrayList;
    }

    final void refreshAll() {
        // threadGuard.flush runs before the refresh is posted, and this refresh asks for a fetch.
        threadGuard.flush();
        refreshViews(true);
    }

    final void scheduleRefresh() {
        // Unlike refreshViews, this goes through post with a ScheduleRefreshTask instead of
        // postNow.
        threadGuard.post(new ScheduleRefreshTask(this));
    }

    void applyConfig(final Activity activity, final JSONObject jsonObject) {
        threadGuard.checkActivity(activity);
        threadGuard.assertMainThread();

        // optString reads the token without throwing when the key is missing.
        session.setToken(jsonObject.optString(strings[1]));

        try {
            // A malformed or absent bundle array is logged under TAG and skips the fetch, but
            // session.commit below runs in both cases.
            List<ExperimentBundle> experimentBundles = ExperimentBundle.fromJsonArray(jsonObject.getJSONArray(strings[0]));

            // The next id is taken before fetching and handed to the StyleLoader callback together
            // with the parsed bundles.
            final Integer nextId = this.providerFactory.getNextId();
            this.imageLoader.fetch(experimentBundles, new StyleLoader(this, nextId, experimentBundles));
        }
        catch (JSONException e) {
            Logger.error(TAG, strings[2], e);
        }

        this.session.commit();
    }

    void applyPatch(final JSONObject jsonObject) {
        // Changes go straight to the session; unlike applyConfig, no main-thread assertion is made
        // here.
        this.session.applyChanges(jsonObject);
    }

    void attachLayoutListeners(StyleConsumer binder, View view) {
        this.threadGuard.assertMainThread();
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // getViewTreeObserver may return null, in which case no listeners are added; each call
        // with a non-null observer registers a new pair of listener objects.
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollChangeListener(this));
        }
        // binder may be null; session.commit below runs whether or not listeners or a provider
        // were set.
        if (binder != null) {
            binder.setProvider(this.providerFactory);
        }

        session.commit();
    }

    final void flushPending() {
        session.commit();
    }

    void onActivityResumed(Activity activity) {
        // The activity is tracked immediately, and the follow-up work runs later as a posted task.
        this.threadGuard.track(activity);
        this.threadGuard.post(new ActivityResumedTask(this));
    }

    final void onActivityPaused(Activity activity) {
        List<BindingList> bindings = this.activityViews.find(activity);
        // Only an activity that already has cached bindings has its records discarded; find never
        // creates bindings on pause.
        if (bindings != null) {
            this.controller.discardRecords(bindings);
        }
    }

    final void onActivityStopped(Activity activity) {
        // Reverses the track call made in onActivityResumed.
        this.threadGuard.untrack(activity);
    }

    private void registerActivityRef(Object object, Activity activity) {
        this.activityRefs.put(object, this.isEnabledFor(activity));
    }

    private void onObjectDisposed(Object object) {
        List<BindingList> binderList = this.objectViews.find(object);
        if (binderList != null) {
            this.controller.uploadRecords(binderList);
        }
    }

    private void onObjectLaidOut(Object object, View view, Integer id) {
        this.threadGuard.post(new ObjectLayoutTask(this, object, view, id));
    }

    private void onObjectRemoved(Object object) {
        List<BindingList> bindingList = this.objectViews.find(object);
        if (bindingList != null) {
            this.controller.discardRecords(bindingList);
        }
    }

    void onPageViewChanged(PageRef pageRef, View view) {
        this.threadGuard.post(new PageViewTask(this, pageRef, view));
    }

    void onPageRemoved(PageRef pageRef) {
        List<BindingList> pageBindings = this.pageViews.find(pageRef);
        // Records are discarded at once, while the page's bindings are still in pageViews; the
        // PageRemovalTask runs later through threadGuard.
        if (pageBindings != null) {
            this.controller.discardRecords(pageBindings);
        }

        this.threadGuard.post(new PageRemovalTask(this, pageRef));
    }

    boolean isEnabledFor(final Activity activity) {
        // With enabled false this always returns true; with enabled true it returns whatever
        // AppEnvironment.isExplicitlyEnabled reports for the activity.
        return !this.enabled || AppEnvironment.isExplicitlyEnabled(activity);
    }



    /**
     * Filled once by the static initializer and used as binding names, JSON keys and a log
     * message.
     */
    private static final String[] strings;
    static final String TAG;

    static {
        // Each entry is XOR-masked with a repeating five-value key
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // Uses the same per-position XOR scheme as ExperimentConfig: position % 5 selects the
        // mask, so positions 0, 5 and 10 share one.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    default:
                        mask = 89;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // TAG comes from the class's simple name rather than from the decoded table.
        TAG = ViewEventManager.class.getSimpleName();
    }



    private static void installModules(final HookList hookList, final ImageLoader imageLoader) {
        // Resources are read once from imageLoader and shared by BitmapModule and LogTags; modules
        // are installed in the listed order, after the Interceptor that the constructor already
        // added.
        final Resources resources = imageLoader.getResources();
        BitmapModule.install(hookList, resources);
        LogTags.install(hookList, resources, imageLoader);
        ClickModule.install(hookList);
        TextModule.install(hookList);
        GestureModule.install(hookList);
        TweenModule.install(hookList);
        PathModule.install(hookList);
        SizeModule.install(hookList);
        UiModule.install(hookList);
        KeyModule.install(hookList);
        DragModule.install(hookList);
        ImageModule.install(hookList, imageLoader);
    }



}
