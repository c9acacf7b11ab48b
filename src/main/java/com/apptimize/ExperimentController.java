/*
 * Coordinates the experiment client by routing public calls into the stores for saved state,
 * events, metrics, attributes and enrollments, and into the ExperimentStore that evaluates
 * experiments. The constructor wires these collaborators, restores the saved active-experiment set
 * and starts a first refresh. A refresh goes out through ExperimentStore.refresh and comes back
 * through finishRefresh, which records the active experiments, swaps in fresh metrics and
 * schedules upload and background tasks. Tracking and participation methods update MetricsStore
 * and EventLog while holding this object's monitor, then ask RequestSender to send. sendRequest
 * gathers its inputs under the lock but uploads outside it, and the volatile shutdown flag turns
 * most entry points into no-ops once shutdownController has run.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentController {
    static final String TAG = ExperimentController.class.getSimpleName();
    private final StateStore stateStore;
    final EventLog eventLog;
    private final AttributeList attributeList;
    private final MetricsStore metricsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlags featureFlags;
    private final SegmentRegistry segmentRegistry;
    private final EnrollmentStore enrollmentStore;
    private final ExperimentStore experimentStore;
    final RequestSender requestSender;
    final boolean trackingEnabled;
    private final String apiKey;
    private String userId;
    private Apptimize.OnExperimentRunListener runListener;
    private final AttributeSource propertyProvider;
    private final Context context;
    private DeviceInfo deviceInfo;
    private final IdentityProvider identity;
    private final boolean debugMode;
    /**
     * Runs event tracking and run-listener notifications on the shared task executor, so callers
     * of trackEventAsync and dispatchExperimentRun don't wait for that work.
     */
    private final TaskExecutor executor = new TaskExecutor(ExecutorHolder.taskExecutor);
    List<ExperimentListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Seeded from the constructor argument and changed by add/removeProcessedListener without
     * taking the monitor; the copy-on-write list lets those changes happen while another thread
     * iterates it.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because several methods (getVariant, participate, the track methods) read it before
     * or without entering a synchronized block, and they must see the value set by
     * shutdownController. No method here sets it back to false.
     */
    volatile boolean shutdown = false;
    /**
     * Filled once by the static initializer through decode; entries are looked up by index for log
     * text, property keys and reflective names.
     */
    private static final String[] STRINGS;
    /**
     * Iterated outside the monitor by notifyEnrollment and notifyObserversEvent; the copy-on-write
     * list lets addObserver run during that iteration without disturbing it.
     */
    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    /**
     * Experiment ids that have already gone through participate or participateByName since the
     * last finishRefresh cleared the set. add() returning false is the duplicate check that stops
     * a participation from being counted twice in one refresh cycle.
     */
    private final Set<Long> pendingEnrollments = new HashSet<>();
    /**
     * Enrollment set kept by enroll, unenroll and clearEnrollments and handed to ExperimentStore
     * on each refresh. It is a separate set from the one getActiveExperimentIds() returns, which
     * comes from ExperimentStore.
     */
    private final Set<Long> activeExperimentIds;
    /**
     * Running total of the deltas passed to updatePendingCount in the main process; fetchMetadata
     * runs whenever the total lands exactly on zero.
     */
    private int pendingCount = 0;
    /**
     * Stays null if the method lookup in the constructor throws; non-main processes send
     * pending-count deltas through it.
     */
    private PushRegistrar pushRegistrar;
    /**
     * Set together with enrollmentsMethod by initReflection; reportParticipation does nothing
     * unless both are non-null.
     */
    private Method reportMethod = null;
    private Method enrollmentsMethod = null;
    private CacheConfig configuration;

    /**
     * Collaborators are stored first, then the reflective hooks are resolved, the push registrar
     * is built, the ExperimentStore is created from the preprocessor chain, and the saved
     * enrollment set is restored. The first refresh runs last because it reads experimentStore and
     * activeExperimentIds, which must both be assigned by then.
     */
    public ExperimentController(StateStore stateStore, EventLog eventLog, AttributeList attributeList, MetricsStore metricsStore, AttributeStore attributeStore, FeatureFlags featureFlags, SegmentRegistry segmentRegistry, EnrollmentStore enrollmentStore, Apptimize.OnExperimentRunListener runListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, AttributeSource propertyProvider, String sdkKey, String apiKey, String userId, Map<String, Object> customUserMap, Map<String, Object> customDeviceMap, ExecutorHolder2 worker, ExecutorHolder2 secondary, TaskDispatcher taskDispatcher, RequestSender requestSender, Context context, CacheConfig configuration, DeviceInfo deviceInfo, boolean trackingEnabled, boolean debugMode) {
        this.identity = configuration.getIdentityProvider();
        this.stateStore = stateStore;
        this.eventLog = eventLog;
        this.attributeList = attributeList;
        this.metricsStore = metricsStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.segmentRegistry = segmentRegistry;
        this.enrollmentStore = enrollmentStore;
        this.propertyProvider = propertyProvider;
        this.apiKey = apiKey;
        this.userId = userId;
        this.requestSender = requestSender;
        this.context = context;
        this.configuration = configuration;
        this.runListener = runListener;
        // A null list leaves the processed-listener list empty instead of failing.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.trackingEnabled = trackingEnabled;
        this.deviceInfo = deviceInfo;
        this.debugMode = debugMode;
        // Resolves the optional reflective reporting methods before any refresh can lead to
        // reportParticipation.
        this.initReflection();

        try {
            // Binds a name from the table to a declared method of this class that takes an
            // Integer, then builds the registrar from the configuration's state. A
            // NoSuchMethodException is only logged and leaves pushRegistrar null.
            this.pushRegistrar = (new ReceiverFactory(this))
                .withMethod(STRINGS[24], ExperimentController.class.getDeclaredMethod("", Integer.class))
                .build(configuration.getState());
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG, STRINGS[25], e);
        }

        segmentRegistry.addCallback(new ExperimentCallback(this));
        // Preprocessors are passed to ExperimentStore in this order: device config source, the
        // segment registry's preprocessor, then the task dispatcher.
        ArrayList preprocessors = new ArrayList();
        preprocessors.add(new ConfigSource(deviceInfo));
        preprocessors.add(segmentRegistry.getPreprocessor());
        preprocessors.add(taskDispatcher);

        this.experimentStore = new ExperimentStore(stateStore, worker, secondary, preprocessors, this, deviceInfo, featureFlags, apiKey, userId, sdkKey, configuration, segmentRegistry.getTagSetMap());
        // The sender gets its back-reference before the first refresh, which can end in
        // finishRefresh scheduling a send.
        requestSender.setController(this);
        this.experimentStore.setRefreshCallback(new RefreshCallback(this));
        ExperimentState savedState = stateStore.load();
        // Restores enrollments stored by an earlier persistEnrollments; with nothing stored the
        // controller starts with an empty set.
        if (savedState != null) {
            this.activeExperimentIds = savedState.getActiveExperimentIds();
            Logger.info(TAG, STRINGS[26] + this.activeExperimentIds.toString());
        } else {
            this.activeExperimentIds = new HashSet();
        }

        this.refreshExperiments(customUserMap, customDeviceMap);
    }

    /**
     * A refresh with no follow-up work, done by passing a NoOpRunnable as the completion step.
     */
    synchronized void refreshExperiments(Map<String, Object> customUserMap, Map<String, Object> customDeviceMap) {
        this.refreshExperimentsThen(customUserMap, customDeviceMap, new NoOpRunnable(this));
    }

    /**
     * Applies any custom user and device attributes, snapshots the metrics and builds an
     * EvaluationContext, then asks ExperimentStore to re-evaluate. AttributesUpdateRunnable
     * carries whether attributes changed, the stats snapshot and runnableAfter, so that work
     * happens once the store is done.
     */
    private synchronized void refreshExperimentsThen(Map<String, Object> customUserMap, Map<String, Object> customDeviceMap, Runnable runnableAfter) {
        // The non-short-circuit | makes both updates run. If the user map changed and the device
        // map did too, true | true still applies the device map; with || the device update would
        // be skipped whenever the user update returned true.
        boolean userAttributesModified = this.attributeStore.update(AttributeType.b, customUserMap) | this.attributeStore.update(AttributeType.e, customDeviceMap);
        ReportStats stats = this.metricsStore.snapshot();
        ExperimentStore experimentStore = this.experimentStore;
        Set<Long> activeIds = this.activeExperimentIds;
        EvaluationContext snapshot = this.createSnapshot();
        AttributesUpdateRunnable attributesUpdateRunnable = new AttributesUpdateRunnable(this, userAttributesModified, stats, runnableAfter);
        experimentStore.refresh(stats, activeIds, snapshot, attributesUpdateRunnable);
    }

    /**
     * Keeps enrollment records only for the current snapshot, when there is one. If
     * updateTimestamps is set, it records an enrollment triple for each active experiment, then
     * requests an early send if the metrics are newer than what was sent or events are waiting.
     */
    synchronized void persistState(boolean updateTimestamps, ReportStats currentStats) {
        Logger.debug(TAG, STRINGS[19]);
        ExperimentSnapshot currentSnapshot = this.getCurrentSnapshot();
        if (currentSnapshot != null) {
            this.enrollmentStore.retain(currentSnapshot);
        }

        if (updateTimestamps) {
            LinkedList newTimestamps = new LinkedList();
            Iterator idIterator = this.getActiveExperimentIds().iterator();

            while (idIterator.hasNext()) {
                Long experimentId = (Long) idIterator.next();
                newTimestamps.add(this.toEnrollmentRecord(experimentId));
            }

            this.eventLog.recordExperiments(this.getActiveExperimentIds(), newTimestamps);
        }

        // Example: a stats version of 5 against a sent version of 4 triggers sendSoon even with no
        // pending events; 4 against 4 sends only if the event log has pending records.
        if (currentStats.getVersion() > this.metricsStore.getSentVersion() || this.eventLog.hasPending()) {
            this.requestSender.sendSoon();
        }

    }

    /**
     * Runs under the monitor and passes the current metrics snapshot, the enrollment set and a
     * fresh EvaluationContext along with the caller's arguments.
     */
    synchronized void trackEvent(ExperimentConfig config, String groupId, String eventName, boolean includeAll) {
        if (!this.shutdown) {
            this.experimentStore.trackEvent(config, groupId, eventName, includeAll, this.metricsStore.snapshot(), this.activeExperimentIds, this.createSnapshot());
        }
    }

    /**
     * Takes no lock itself; it queues an EventTask carrying the same arguments on executor and
     * returns right away.
     */
    void trackEventAsync(ExperimentConfig config, String groupId, String eventName, boolean includeAll) {
        this.executor.execute(new EventTask(this, config, groupId, eventName, includeAll));
    }

    /**
     * Same inputs as trackEvent minus the includeAll flag, handed to
     * ExperimentStore.trackEventNow.
     */
    public synchronized void trackEventNow(ExperimentConfig config, String groupId, String eventName) {
        if (!this.shutdown) {
            this.experimentStore.trackEventNow(config, groupId, eventName, this.metricsStore.snapshot(), this.activeExperimentIds, this.createSnapshot());
        }
    }

    public synchronized void applyConfig(ExperimentConfig config) {
        if (!this.shutdown) {
            this.experimentStore.applyConfig(config);
        }
    }

    public synchronized void fetchMetadata() {
        if (!this.shutdown) {
            this.experimentStore.fetchMetadata();
        }
    }

    /**
     * Completes a refresh. It records the active experiments, keeps enrollments only for the new
     * snapshot, replaces the metrics with the refreshed stats and syncs the provider's custom
     * attributes, then schedules an upload, a flush task and a sync task. A final recalculation is
     * logged with sequence number -1; otherwise the current config version is used.
     */
    synchronized void finishRefresh(boolean finalRecalculation, ReportStats stats) {
        // Clearing this set lets each experiment count one more participation in the new refresh
        // cycle.
        this.pendingEnrollments.clear();
        LinkedList newTimestamps = new LinkedList();
        Iterator idIterator = this.getActiveExperimentIds().iterator();

        while (idIterator.hasNext()) {
            Long experimentId = (Long) idIterator.next();
            newTimestamps.add(this.toEnrollmentRecord(experimentId));
        }

        if (finalRecalculation) {
            this.eventLog.recordExperiments(-1, this.getActiveExperimentIds(), newTimestamps);
        } else {
            // Tags the record with the version of the config just applied, so a non-final refresh
            // expects a current state to exist.
            int seqNum = this.getCurrentState().getConfig().getVersion();
            this.eventLog.recordExperiments(seqNum, this.getActiveExperimentIds(), newTimestamps);
        }

        this.enrollmentStore.retain(this.getCurrentSnapshot());
        this.metricsStore.replace(stats.getMetrics(), stats.getParticipations());

        Map customAttributes;
        // A RuntimeException from the property provider is logged and treated as an empty map, so
        // the refresh still finishes and its sends are still scheduled.
        try {
            customAttributes = this.propertyProvider.getAttributes();
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[38], e);
            customAttributes = new HashMap();
        }

        // When the provider's attributes changed, the enrollment triples are recorded again, so
        // the event log gets a second entry reflecting the new attributes.
        if (this.attributeStore.update(AttributeType.d, customAttributes)) {
            this.eventLog.recordExperiments(this.getActiveExperimentIds(), newTimestamps);
        }

        this.requestSender.scheduleSend();
        this.scheduleRefreshTask();
        this.scheduleSyncTask();
    }

    /**
     * Each call submits a new FlushTask to the shared background executor; nothing here merges
     * repeated calls.
     */
    final synchronized void scheduleRefreshTask() {
        ExecutorHolder.backgroundExecutor.submit(new FlushTask(this));
    }

    final synchronized void scheduleSyncTask() {
        ExecutorHolder.backgroundExecutor.submit(new SyncTask(this));
    }

    /**
     * Bundles the current attributes, flags, tag sets and property templates for evaluation. The
     * sequence number is 0 until a state exists; with a config at version 12 it is 12.
     */
    final synchronized EvaluationContext createSnapshot() {
        int seqnum = 0;
        if (this.getCurrentState() != null) {
            seqnum = this.getCurrentState().getConfig().getVersion();
        }

        return new EvaluationContext(this.propertyProvider, this.getUserAttributes(), this.getDeviceAttributes(), this.getFeatureFlags(), this.getCustomAttributeList(), this.getTagSets(), this.deviceInfo.getPropertyTemplates(), seqnum);
    }

    /**
     * The id is added before the refresh so the refresh sees it, then the updated set is written
     * to the state store. Enrolling an id already present leaves the set unchanged but still
     * refreshes and persists.
     */
    public synchronized void enroll(Long experimentId) {
        if (!this.shutdown) {
            this.activeExperimentIds.add(experimentId);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.persistEnrollments();
        }
    }

    /**
     * Removing an id that isn't enrolled still causes a refresh and a persist.
     */
    public synchronized void unenroll(Long experimentId) {
        if (!this.shutdown) {
            this.activeExperimentIds.remove(experimentId);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.persistEnrollments();
        }
    }

    public synchronized void clearEnrollments() {
        if (!this.shutdown) {
            this.activeExperimentIds.clear();
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.persistEnrollments();
        }
    }

    public synchronized void addListener(ExperimentListener listener) {
        this.eventListeners.add(listener);
    }

    public synchronized void addObserver(EventObserver observer) {
        this.eventObservers.add(observer);
    }

    /**
     * Writes a copy of the stored state that carries the current enrollment set. If nothing has
     * been stored yet it only logs a warning, so enrollments made before the first state save are
     * not persisted by this call.
     */
    public synchronized void persistEnrollments() {
        if (!this.shutdown) {
            ExperimentState currentState = this.stateStore.load();
            if (currentState == null) {
                Logger.warn(TAG, STRINGS[18]);
            } else {
                ExperimentState newState = currentState.withActiveExperimentIds(this.activeExperimentIds);
                this.stateStore.save(newState);
            }
        }
    }

    /**
     * Same load-copy-save pattern as persistEnrollments, using the device id from the identity
     * provider.
     */
    public synchronized void persistDeviceId() {
        if (!this.shutdown) {
            ExperimentState currentState = this.stateStore.load();
            if (currentState == null) {
                Logger.warn(TAG, STRINGS[46]);
            } else {
                ExperimentState newState = currentState.withDeviceId(this.identity.getDeviceId());
                this.stateStore.save(newState);
            }
        }
    }

    /**
     * Returns null when no state has been stored yet.
     */
    public synchronized Long getSessionId() {
        ExperimentState currentState = this.stateStore.load();
        return currentState != null ? currentState.getSessionId() : null;
    }

    /**
     * Outside the main process the delta is forwarded through pushRegistrar instead of being
     * counted here. In the main process deltas accumulate; for example +1, +1, -1, -1 gives 1, 2,
     * 1, 0, and only the last step triggers fetchMetadata. A total that passes through zero to a
     * negative value triggers it only on the exact zero.
     */
    void updatePendingCount(Integer delta) {
        Logger.debug(TAG, STRINGS[5] + delta);
        if (!this.configuration.getState().isMainProcess()) {
            this.pushRegistrar.send(STRINGS[4], delta);
        } else {
            this.pendingCount += delta;
            Logger.debug(TAG, STRINGS[6] + this.pendingCount);
            if (this.pendingCount == 0) {
                synchronized (this) {
                    this.experimentStore.fetchMetadata();
                }
            }
        }
    }

    public void registerCallbacks(HookRegistry registry) {
        registry.register(new HookCallback(this));
    }

    /**
     * Forwards binding lists to the event log unless shut down; no lock is taken.
     */
    public void uploadRecords(List<BindingList> bindings) {
        if (!this.shutdown) {
            this.eventLog.recordBindings(bindings);
        }
    }

    public void discardRecords(List<BindingList> bindings) {
        if (!this.shutdown) {
            this.eventLog.discardBindings(bindings);
        }
    }

    /**
     * Looks up the variant for an experiment name in the current snapshot, preferring the selected
     * variant and falling back to the default variant, which is logged with a hash of the name.
     * Returns null after shutdown, with no snapshot, or when neither map has the name.
     */
    public ExperimentVariant getVariant(String experimentName) {
        if (this.shutdown) {
            return null;
        } else {
            Long experimentId = null;
            try {
                synchronized (this) {
                    ExperimentSnapshot snapshot = this.getCurrentSnapshot();
                    if (snapshot == null) {
                        return null;
                    } else {
                        // The id is looked up before the variants, so observers are notified
                        // whenever the name is known, even if the default variant or null is
                        // returned.
                        experimentId = snapshot.getExperimentIds().get(experimentName);
                        ExperimentVariant selectedVariant = snapshot.getSelectedVariants().get(experimentName);
                        if (selectedVariant == null) {
                            selectedVariant = snapshot.getDefaultVariants().get(experimentName);
                            if (selectedVariant != null) {
                                if (selectedVariant instanceof CodeTestVariable) {
                                    Logger.verbose(TAG, STRINGS[7] + Hashing.hash(experimentName) + STRINGS[9]);
                                } else {
                                    Logger.verbose(TAG, STRINGS[10] + Hashing.hash(experimentName) + STRINGS[8]);
                                }
                            }
                        }

                        return selectedVariant;
                    }
                }
            } finally {
                // The finally block runs after the monitor is released, so observers are called
                // without this object's lock. Example: a name mapped to id 7 with only a default
                // variant returns that default and still calls onParticipation(7).
                if (experimentId != null) {
                    this.notifyEnrollment(experimentId);
                }

            }
        }
    }

    /**
     * Iterates a copy-on-write list, so observers added during the loop are not called in this
     * pass.
     */
    private void notifyEnrollment(long experimentId) {
        Iterator<EventObserver> iterator = this.eventObservers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onParticipation(experimentId);
        }
    }

    private void notifyObserversEvent(String eventName, EventType eventType, Map<String,Object> eventMap) {
        Iterator<EventObserver> iterator = this.eventObservers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onEvent(eventName, eventType, eventMap);
        }
    }

    /**
     * Works only when the snapshot's config is an ExperimentConfig. A new enrollment is reported
     * through the reflective hook, and the run listener is called from executor through a
     * RunNotifier, and only when both a listener and the experiment exist.
     */
    private synchronized void dispatchExperimentRun(Long experimentId, boolean newEnrollment) {
        ExperimentSnapshot snapshot = this.getCurrentSnapshot();
        if (snapshot != null) {
            Config config = snapshot.getState().getConfig();
            if (config instanceof ExperimentConfig) {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                Experiment experiment = experimentConfig.findById(experimentId);
                if (newEnrollment) {
                    this.reportParticipation(experiment);
                }

                if(this.runListener != null && experiment != null) {
                    executor.execute(new RunNotifier(this, experiment, newEnrollment));
                }
            }
        }
    }

    /**
     * The listener is read under the monitor but called outside it, so the callback runs without
     * this object's lock held.
     */
    void notifyExperimentRun(Experiment experiment, boolean newEnrollment) {
        Apptimize.OnExperimentRunListener localListener;
        synchronized (this) {
            localListener = this.runListener;
        }
        if (localListener != null) {
            localListener.onExperimentRun(experiment.getName(), experiment.getVariantName(), newEnrollment);
        }
    }

    /**
     * Resolves a name to an id and acts only if the snapshot has a selected variant for it; a name
     * with only a default variant is ignored. The run is dispatched on every call. The
     * participation metric, event log record, enrollment counter and send happen only the first
     * time in the current refresh cycle.
     */
    public synchronized void participateByName(String experimentName) {
        if (!this.shutdown) {
            ExperimentSnapshot snapshot = this.getCurrentSnapshot();
            if (snapshot != null) {
                Long experimentId = snapshot.getExperimentIds().get(experimentName);
                if (experimentId != null) {
                    if (snapshot.getSelectedVariants().containsKey(experimentName)) {
                        long experimentLongId = experimentId;
                        boolean newEnrollment = this.enrollmentStore.enroll(experimentLongId, this.findExperiment(experimentId).getCycle());
                        this.dispatchExperimentRun(experimentId, newEnrollment);
                        if (this.pendingEnrollments.add(experimentLongId)) {
                            this.metricsStore.recordParticipation(experimentLongId);
                            this.eventLog.recordParticipation(this.toEnrollmentRecord(experimentId));
                            this.recordEnrollment(experimentLongId);
                            this.requestSender.scheduleSend();
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns null when there is no state or the config isn't an ExperimentConfig; otherwise
     * returns whatever findById yields.
     */
    private Experiment findExperiment(long id) {
        ExperimentState state = this.experimentStore.getCurrentState();
        if (state == null) {
            return null;
        } else {
            Config config = state.getConfig();
            if (!(config instanceof ExperimentConfig)) {
                return null;
            } else {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                return experimentConfig.findById(id);
            }
        }
    }

    /**
     * Packs the experiment's id, variant id and cycle into the triple that the event log records
     * for enrollments.
     */
    TimestampTriple toEnrollmentRecord(long id) {
        Experiment experiment = this.findExperiment(id);
        return new TimestampTriple(experiment.getId(), experiment.getVariantId(), experiment.getCycle());
    }

    /**
     * Experiments with cycle -1 are skipped. Keys are built by plain concatenation with no
     * separator: experiment 12 with variant 3 gives "123", and test 40 with variant 3 gives "403".
     * If either key has no type-k attribute yet, both are set to the cycle. Type-k updates never
     * trigger a refresh in updateAttributes.
     */
    private void recordEnrollment(long experimentId) {
        Experiment experiment = this.findExperiment(experimentId);
        if (experiment.getCycle() != -1) {
            String key = "" + experimentId + "" + experiment.getVariantId();
            String applicationKey = "" + experiment.getTestId() + "" + experiment.getVariantId();
            if (this.attributeStore.getAttribute(AttributeType.k, key) == null || this.attributeStore.getAttribute(AttributeType.k, applicationKey) == null) {
                Logger.error(TAG, STRINGS[39] + key + STRINGS[42] + applicationKey + STRINGS[40] + String.valueOf(experiment.getCycle()));
                this.setTypedAttribute(AttributeType.k, key, new Integer(experiment.getCycle()));
                this.setTypedAttribute(AttributeType.k, applicationKey, new Integer(experiment.getCycle()));
            } else {
                Logger.error(TAG, STRINGS[41]);
            }

        }
    }

    /**
     * Records a participation for an experiment id. The duplicate check and the recording are two
     * separate synchronized blocks. A repeat in the same refresh cycle only re-dispatches the run
     * with newEnrollment false, and only when the id is active. A first call always counts the
     * metric, logs and enrolls only active ids, and schedules a send.
     */
    public void participate(long experimentId) {
        if (this.shutdown) {
            Logger.debug(TAG, STRINGS[35] + experimentId);
            return;
        }

        Logger.debug(TAG, STRINGS[34] + experimentId);
        synchronized (this) {
            if (!this.pendingEnrollments.add(experimentId)) {
                Logger.debug(TAG, STRINGS[37] + experimentId);
                if (this.getActiveExperimentIds().contains(experimentId)) {
                    Logger.debug(TAG, STRINGS[33] + experimentId);
                    this.dispatchExperimentRun(experimentId, false);
                }

                // Duplicates return here, before the try, so observers are notified only for first
                // participations.
                return;
            }
        }

        try {
            synchronized (this) {
                // The participation metric is counted even for ids that are not in the active set.
                this.metricsStore.recordParticipation(experimentId);
                if (this.getActiveExperimentIds().contains(experimentId)) {
                    Logger.debug(TAG, STRINGS[36] + experimentId);
                    this.eventLog.recordParticipation(this.toEnrollmentRecord(experimentId));
                    boolean newEnrollment = this.enrollmentStore.enroll(experimentId, this.findExperiment(experimentId).getCycle());
                    this.dispatchExperimentRun(experimentId, newEnrollment);
                    this.recordEnrollment(experimentId);
                }

                this.requestSender.scheduleSend();
            }
        } finally {
            // Runs outside the monitor and even if recording threw, so observers always learn of a
            // first participation.
            this.notifyEnrollment(experimentId);
        }
    }

    /**
     * Adds the value to the named metric and logs a type-l event whose properties hold the value,
     * notifying observers while the monitor is still held.
     */
    public void trackMetricValue(String metricName, double value) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.addValue(metricName, value);
                Map<String,Object> eventObjects = new HashMap<>();
                eventObjects.put(STRINGS[45], value);
                this.eventLog.recordEvent(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.scheduleSend();
            }
        }
    }

    /**
     * Counts by adding 1.0 and logs the event with an empty property map.
     */
    public void trackIncrement(String metricName) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.addValue(metricName, 1.0D);
                Map<String,Object> eventObjects = new HashMap<>();
                this.eventLog.recordEvent(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.scheduleSend();
            }
        }
    }

    /**
     * The name is checked only after the shutdown check, so a null name after shutdown returns
     * quietly. Observers are told before the lock is taken. Types m and h are logged but add
     * nothing to metrics; any other type adds 1.0 to a metric named by the type's v3 prefix plus
     * the name from buildEventName.
     */
    public void trackCustomEvent(String name, EventType type, Map<String, Object> eventProps) {
        if (!this.shutdown) {
            if (name == null) {
                throw new NullPointerException(STRINGS[23]);
            }
            notifyObserversEvent(name, type, eventProps);

            synchronized (this) {
                if (type != EventType.m && type != EventType.h) {
                    this.metricsStore.addValue(type.getV3Prefix() + buildEventName(name, type, eventProps), 1.0D);
                }
                this.eventLog.recordEvent(name, type, eventProps);
                this.requestSender.scheduleSend();
            }
        }
    }

    // Builds the metric name for the two event types that carry their details in the properties
    private static String buildEventName(String name, EventType type, Map<String, Object> eventProps) {
        // Every other type gets the plain event name back, so a metric is named prefix plus name.
        if (type == EventType.j || type == EventType.e) {
            // Up to three property values are appended in order, with a separator from the table
            // added before the second and third only when something has already been appended.
            // eventProps must be non-null for these two types. Appending an Object uses
            // String.valueOf, so a null property value adds the text "null".
            String eventName = "";
            if (eventProps.containsKey(STRINGS[63])) {
                eventName += eventProps.get(STRINGS[60]);
            }
            // Which middle piece is used depends on a property matching one of two constant
            // strings; if neither matches, no middle piece is added.
            if (STRINGS[49].equals(eventProps.get(STRINGS[57]))) {
                if (eventProps.containsKey(STRINGS[51])) {
                    if (eventName.length() > 0) {
                        eventName += STRINGS[55];
                    }
                    eventName += eventProps.get(STRINGS[58]);
                }
            } else if (STRINGS[50].equals(eventProps.get(STRINGS[59])) && eventProps.containsKey(STRINGS[61])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[56];
                }
                eventName += eventProps.get(STRINGS[53]);
            }
            // The last piece is joined with a separator when the name is already non-empty and
            // appended directly otherwise, so a name of just this piece has no leading separator.
            if (eventProps.containsKey(STRINGS[54])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[52] + eventProps.get(STRINGS[62]) + "";
                } else {
                    eventName += eventProps.get(STRINGS[48]);
                }
            }
            return eventName;
        }
        return name;
    }

    /**
     * Logs through the two-argument recordEvent overload and touches neither metrics nor
     * observers.
     */
    public void trackEventWithParams(String name, Map<String, Object> params) {
        if (!this.shutdown) {
            synchronized (this) {
                this.eventLog.recordEvent(name, params);
                this.requestSender.scheduleSend();
            }
        }
    }

    /**
     * Same metric and event as trackIncrement, but observers are notified before the monitor is
     * taken instead of while it is held.
     */
    public void trackIncrementSilently(String metricName) {
        if (!this.shutdown) {
            Map<String,Object> eventObjects = new HashMap<>();
            notifyObserversEvent(metricName, EventType.l, eventObjects);
            synchronized (this) {
                this.metricsStore.addValue(metricName, 1.0D);
                this.eventLog.recordEvent(metricName, EventType.l, eventObjects);
                this.requestSender.scheduleSend();
            }
        }
    }

    /**
     * Unlike trackMetricValue, setValue replaces the metric's value instead of adding to it.
     */
    public void setMetricValue(String metricName, double value) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.setValue(metricName, value);
                Map<String,Object> eventObjects = new HashMap<>();
                eventObjects.put(STRINGS[22], value);
                this.eventLog.recordEvent(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.scheduleSend();
            }
        }
    }

    /**
     * Collects state, stats, attributes, the sent version, event records and the experiment list
     * under the monitor, then uploads outside it, so network I/O doesn't block other synchronized
     * methods. It logs and stops if there is no state or the experiment list is null or empty.
     */
    public void sendRequest() {
        if (!this.shutdown) {
            ExperimentState state;
            ReportStats currentStats;
            Map<String,Object> userAttributes;
            Map<String,Object> deviceAttributes;
            long seqnum;
            List<Map<String, Object>> records;
            List<Experiment> experiments;
            synchronized (this) {
                state = this.experimentStore.getCurrentState();
                if (state == null) {
                    Logger.error(TAG, STRINGS[43]);
                    return;
                }

                currentStats = this.metricsStore.snapshot();
                userAttributes = this.attributeStore.getUserAttributes();
                deviceAttributes = this.attributeStore.getDeviceAttributes();
                seqnum = this.metricsStore.getSentVersion();
                records = this.eventLog.getRecords();
                experiments = state.getConfig().getFilterList();
                if (experiments == null || experiments.size() == 0) {
                    Logger.error(TAG, STRINGS[44]);
                    return;
                }
            }

            // getCurrentSnapshot takes the monitor again only briefly, during the call.
            HttpURLConnection connection = this.requestSender.upload(experiments, state, currentStats, userAttributes, deviceAttributes, seqnum, records, this.getCurrentSnapshot());
            // Only a non-null connection marks the stats as sent and hands the records back to the
            // event log; otherwise the sent version stays unchanged for the next attempt.
            if (connection != null) {
                this.metricsStore.markSent(currentStats);
                this.eventLog.onUploaded(records, connection);
            }
        }
    }

    /**
     * Sets the flag before stopping the event log, metrics store and sender, so methods that check
     * it stop feeding them.
     */
    public synchronized void shutdownController() {
        this.shutdown = true;
        this.eventLog.stop();
        this.metricsStore.stop();
        this.requestSender.stop();
    }

    /**
     * Returns a new empty list after shutdown or when no snapshot exists, otherwise the snapshot's
     * bundles.
     */
    public synchronized List<ExperimentBundle> getExperimentList() {
        if (this.shutdown) {
            return new ArrayList();
        } else {
            ExperimentSnapshot snapshot = this.experimentStore.getCurrentSnapshot();
            return snapshot == null ? new ArrayList() : snapshot.getBundles();
        }
    }

    public synchronized ExperimentState getCurrentState() {
        return this.experimentStore.getCurrentState();
    }

    public synchronized void setUserAttribute(String key, Object value) {
        this.setTypedAttribute(AttributeType.b, key, value);
    }

    /**
     * Wraps a single key and value in an AttributeUpdate so it goes through the same change
     * detection and refresh as a full map.
     */
    public synchronized void setTypedAttribute(AttributeType type, String key, Object value) {
        AttributeUpdate mutator = new AttributeUpdate(this, key, value);
        this.updateAttributes(type, mutator);
    }

    /**
     * A refresh is started only when the store reports a change and the type is not k; the
     * per-experiment counters written by recordEnrollment are type k, so they never start one.
     */
    public synchronized void updateAttributes(AttributeType type, Map<String,Object> attributes) {
        if (!this.shutdown) {
            boolean changed = this.attributeStore.update(type, attributes);
            if (changed && type != AttributeType.k) {
                String source = STRINGS[47];
                this.refreshWithSource(source);
            }

        }
    }

    public synchronized void markTypeChanged(AttributeType type) {
        this.markTypesChanged(Arrays.asList(type));
    }

    /**
     * Marks every listed type first and then runs one refresh for all of them, not one per type.
     */
    public synchronized void markTypesChanged(List<AttributeType> types) {
        if (!this.shutdown) {
            Iterator typeIterator = types.iterator();

            while (typeIterator.hasNext()) {
                AttributeType type = (AttributeType)typeIterator.next();
                this.attributeStore.markChanged(type);
            }

            String source = STRINGS[17];
            this.refreshWithSource(source);
        }
    }

    /**
     * Does nothing until a state with an ExperimentConfig exists; otherwise refreshes with empty
     * custom maps and a SourceRunnable carrying the source label as the follow-up.
     */
    synchronized void refreshWithSource(String source) {
        ExperimentState state = this.experimentStore.getCurrentState();
        if (state != null) {
            Config config = state.getConfig();
            if (config instanceof ExperimentConfig) {
                this.refreshExperimentsThen(Collections.emptyMap(), Collections.emptyMap(), new SourceRunnable(this, source));
            }
        }
    }

    /**
     * Looks up a class by name and two static methods on it. A missing class is logged at info
     * level, a missing method at warn level. If the first lookup succeeds and the second fails,
     * reportMethod stays set but enrollmentsMethod is null, which still disables
     * reportParticipation.
     */
    private synchronized void initReflection() {
        try {
            Class analyticsClass = Class.forName(STRINGS[27]);
            this.reportMethod = analyticsClass.getDeclaredMethod(STRINGS[30], String.class, Map.class);
            this.enrollmentsMethod = analyticsClass.getDeclaredMethod(STRINGS[29], String.class, String[].class);
            Logger.info(TAG, STRINGS[32]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, STRINGS[31]);
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, STRINGS[28]);
        }

    }

    /**
     * Works only in debug mode with both reflective methods resolved. It calls the first static
     * method with an event name and a map of experiment name, variant name and their
     * concatenation. It then calls the second with testName+variantName for every test the user
     * has participated in. Only reflection-access and invocation errors are caught.
     */
    public synchronized void reportParticipation(Experiment experiment) {
        if (this.reportMethod != null && this.enrollmentsMethod != null && this.debugMode) {
            try {
                String analyticsEvent = STRINGS[12];
                String experimentName = experiment.getName();
                String variantName = experiment.getVariantName();
                HashMap dimensionMap = new HashMap();
                dimensionMap.put(STRINGS[16], experiment.getName());
                dimensionMap.put(STRINGS[13], experiment.getVariantName());
                // Concatenation has no separator: experiment "Checkout" with variant "B" yields
                // "CheckoutB".
                dimensionMap.put(STRINGS[15], experimentName + "" + variantName);
                this.reportMethod.invoke(null, analyticsEvent, dimensionMap);
                Map testInfoMap = this.getTestInfo();
                ArrayList participatedList = new ArrayList();

                Iterator keyIterator = testInfoMap.keySet().iterator();

                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    ApptimizeTestInfo testInfo = (ApptimizeTestInfo) testInfoMap.get(key);
                    if (testInfo.userHasParticipated()) {
                        participatedList.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                    }
                }

                String[] participatedEnrollments = (String[]) participatedList.toArray(new String[participatedList.size()]);
                this.enrollmentsMethod.invoke(null, analyticsEvent, participatedEnrollments);
            } catch (IllegalAccessException e) {
                Logger.warn(TAG, STRINGS[11]);
            } catch (InvocationTargetException e) {
                Logger.warn(TAG, STRINGS[14]);
            }
        }
    }

    /**
     * Builds one ApptimizeTestInfo per active experiment found in the current ExperimentConfig,
     * keyed by experiment name, so two experiments sharing a name leave only the last one. Ids
     * missing from the config are logged and skipped. It returns an unmodifiable map that is empty
     * when there is no state.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        Map testInfoMap = new HashMap();
        ExperimentState currentState = this.experimentStore.getCurrentState();
        if (currentState == null) {
            return Collections.unmodifiableMap(testInfoMap);
        } else {
            Config config = currentState.getConfig();
            if (!(config instanceof ExperimentConfig)) {
                return Collections.unmodifiableMap(testInfoMap);
            } else {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                Map enrollmentTimes = this.enrollmentStore.getEnrollmentTimes();
                Iterator idIterator = this.getActiveExperimentIds().iterator();

                while (idIterator.hasNext()) {
                    Long experimentId = (Long) idIterator.next();
                    Experiment experiment = experimentConfig.findById(experimentId);
                    if (experiment == null) {
                        Logger.warn(TAG, STRINGS[21] + experimentId + STRINGS[20]);
                    } else {
                        Date enrollmentDate = null;
                        // The enrollment date is null for experiments the enrollment store has no
                        // time for.
                        if (enrollmentTimes.containsKey(experimentId)) {
                            enrollmentDate = new Date((Long) enrollmentTimes.get(experimentId));
                        }

                        Date firstParticipationDate = null;
                        if (experiment.getFirstParticipation() != null) {
                            firstParticipationDate = new Date(experiment.getFirstParticipation());
                        }

                        // Uses the same id+variantId key as recordEnrollment; a missing counter is
                        // reported as 0.
                        String participationKey = "" + experimentId + "" + experiment.getVariantId();
                        Integer numberOfParticipations = (Integer) this.attributeStore.getAttribute(AttributeType.k, participationKey);
                        if (numberOfParticipations == null) {
                            numberOfParticipations = 0;
                        }

                        ApptimizeTestInfo testInfo = new ApptimizeTestInfo(experiment.getName(), experiment.getTestId(), experiment.getVariantName(), experimentId, firstParticipationDate, enrollmentDate, this.enrollmentStore.isEnrolled(experimentId.longValue()), experiment.getVariantId(), experiment.getCycle(), numberOfParticipations);
                        testInfoMap.put(experiment.getName(), testInfo);
                    }
                }

                return Collections.unmodifiableMap(testInfoMap);
            }
        }
    }

    /**
     * Maps each experiment id in the config's filter list to an unmodifiable map of four of its
     * fields; the outer map is unmodifiable too and is empty without an ExperimentConfig state.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentData() {
        Map experimentData = new HashMap();
        ExperimentState currentState = this.experimentStore.getCurrentState();
        if (currentState == null) {
            return Collections.unmodifiableMap(experimentData);
        } else {
            Config config = currentState.getConfig();
            if (!(config instanceof ExperimentConfig)) {
                return Collections.unmodifiableMap(experimentData);
            } else {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                Iterator experimentIterator = experimentConfig.getFilterList().iterator();

                while (experimentIterator.hasNext()) {
                    Experiment experiment = (Experiment) experimentIterator.next();
                    Map experimentMap = new HashMap();
                    experimentMap.put(STRINGS[3], experiment.getId());
                    experimentMap.put(STRINGS[0], experiment.getVariantName());
                    experimentMap.put(STRINGS[1], experiment.getTestId());
                    experimentMap.put(STRINGS[2], experiment.getName());
                    experimentData.put(experiment.getId(), Collections.unmodifiableMap(experimentMap));
                }

                return Collections.unmodifiableMap(experimentData);
            }
        }
    }


    /**
     * Acts only when the new id differs from the current one. It pushes the id to the event log
     * and experiment store, then marks five attribute types changed, which runs a single refresh.
     * The fields are updated even after shutdown, although markTypesChanged then skips the
     * refresh.
     */
    public synchronized void setUserId(String customUserId) {
        if (!StyleVersionChecker.equal(this.userId, customUserId)) {
            this.userId = customUserId;
            this.eventLog.setUserId(customUserId);
            this.experimentStore.setUserId(customUserId);
            AttributeType[] types = new AttributeType[]{AttributeType.b, AttributeType.j, AttributeType.f, AttributeType.i, AttributeType.g};
            this.markTypesChanged(Arrays.asList(types));
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getApiKey() { return this.apiKey; }

    /**
     * Replaces the listener without taking the monitor; a null listener makes
     * dispatchExperimentRun skip run notifications.
     */
    public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    /**
     * Returns the active set held by ExperimentStore, not the activeExperimentIds field.
     */
    final synchronized Set<Long> getActiveExperimentIds() {
        return this.experimentStore.getActiveExperimentIds();
    }

    public synchronized AttributeSource getPropertyProvider() {
        return this.propertyProvider;
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return this.experimentStore.getCurrentSnapshot();
    }

    /**
     * User attributes come back as an unmodifiable view, while getDeviceAttributes returns the
     * store's map as is.
     */
    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(this.attributeStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return this.attributeStore.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFiltered(AttributeScope scope) {
        return this.attributeStore.getAttributes(scope);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return this.attributeStore.getAttributes(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(this.segmentRegistry.getTagSetMap());
    }

    public synchronized List<Map<String, Object>> getCustomAttributeList() {
        return Collections.unmodifiableList(this.attributeList.getAttributeMaps());
    }

    public static Map<String, Object> getAttribute(AttributeStore store, AttributeType type) {
        return store.getAttributes(type);
    }

    static {
        // Each table entry is decoded once at class load and the decoded array is published to
        // STRINGS only after the loop completes.
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // Reverses the per-character XOR applied to the string table
    private static String decode(String value) {
        // Each character is XORed with a key chosen by its index modulo 5, so the key pattern
        // repeats every five characters. For example, the character at index 7 uses key 47 because
        // 7 % 5 is 2. Because XOR is its own inverse, running the same function on the output
        // restores the input.
        char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
