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
    private final TaskExecutor executor = new TaskExecutor(ExecutorHolder.c);
    List<ExperimentListener> eventListeners = new CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    volatile boolean shutdown = false;
    private static final String[] STRINGS;
    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    private final Set<Long> pendingEnrollments = new HashSet<>();
    private final Set<Long> activeExperimentIds;
    private int pendingCount = 0;
    private PushRegistrar pushRegistrar;
    private Method reportMethod = null;
    private Method enrollmentsMethod = null;
    private CacheConfig configuration;

    public ExperimentController(StateStore stateStore, EventLog eventLog, AttributeList attributeList, MetricsStore metricsStore, AttributeStore attributeStore, FeatureFlags featureFlags, SegmentRegistry segmentRegistry, EnrollmentStore enrollmentStore, Apptimize.OnExperimentRunListener runListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, AttributeSource propertyProvider, String sdkKey, String apiKey, String userId, Map<String, Object> customUserMap, Map<String, Object> customDeviceMap, ExecutorHolder2 holder2, ExecutorHolder2 holder22, TaskDispatcher taskDispatcher, RequestSender requestSender, Context context, CacheConfig configuration, DeviceInfo deviceInfo, boolean trackingEnabled, boolean debugMode) {
        this.identity = configuration.c();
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
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.trackingEnabled = trackingEnabled;
        this.deviceInfo = deviceInfo;
        this.debugMode = debugMode;
        this.initReflection();

        try {
            this.pushRegistrar = (new ReceiverFactory(this))
                .a(STRINGS[24], ExperimentController.class.getDeclaredMethod("", Integer.class))
                .a(configuration.d());
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, STRINGS[25], e);
        }

        segmentRegistry.a(new ExperimentCallback(this));
        ArrayList filters = new ArrayList();
        filters.add(new ConfigSource(deviceInfo));
        filters.add(segmentRegistry.g());
        filters.add(taskDispatcher);

        this.experimentStore = new ExperimentStore(stateStore, holder2, holder22, filters, this, deviceInfo, featureFlags, apiKey, userId, sdkKey, configuration, segmentRegistry.a());
        requestSender.a(this);
        this.experimentStore.a(new RefreshCallback(this));
        ExperimentState savedState = stateStore.f();
        if (savedState != null) {
            this.activeExperimentIds = savedState.g();
            Logger.n(TAG, STRINGS[26] + this.activeExperimentIds.toString());
        } else {
            this.activeExperimentIds = new HashSet();
        }

        this.refreshExperiments(customUserMap, customDeviceMap);
    }

    synchronized void refreshExperiments(Map<String, Object> customUserMap, Map<String, Object> customDeviceMap) {
        this.refreshExperimentsThen(customUserMap, customDeviceMap, new NoOpRunnable(this));
    }

    private synchronized void refreshExperimentsThen(Map<String, Object> customUserMap, Map<String, Object> customDeviceMap, Runnable runnableAfter) {
        boolean userAttributesModified = this.attributeStore.a(AttributeType.b, customUserMap) || this.attributeStore.a(AttributeType.e, customDeviceMap);
        ReportStats stats = this.metricsStore.f();
        ExperimentStore experimentStore = this.experimentStore;
        Set<Long> activeIds = this.activeExperimentIds;
        EvaluationContext snapshot = this.createSnapshot();
        AttributesUpdateRunnable attributesUpdateRunnable = new AttributesUpdateRunnable(this, userAttributesModified, stats, runnableAfter);
        experimentStore.a(stats, activeIds, snapshot, attributesUpdateRunnable);
    }

    synchronized void persistState(boolean updateTimestamps, ReportStats currentStats) {
        Logger.g(TAG, STRINGS[19]);
        ExperimentSnapshot currentSnapshot = this.getCurrentSnapshot();
        if (currentSnapshot != null) {
            this.enrollmentStore.a(currentSnapshot);
        }

        if (updateTimestamps) {
            LinkedList newTimestamps = new LinkedList();
            Iterator idIterator = this.getActiveExperimentIds().iterator();

            while (idIterator.hasNext()) {
                Long experimentId = (Long) idIterator.next();
                newTimestamps.add(this.toEnrollmentRecord(experimentId));
            }

            this.eventLog.a(this.getActiveExperimentIds(), newTimestamps);
        }

        if (currentStats.f() > this.metricsStore.h() || this.eventLog.b()) {
            this.requestSender.b();
        }

    }

    synchronized void trackEvent(ExperimentConfig config, String groupId, String eventName, boolean includeAll) {
        if (!this.shutdown) {
            this.experimentStore.a(config, groupId, eventName, includeAll, this.metricsStore.f(), this.activeExperimentIds, this.createSnapshot());
        }
    }

    void trackEventAsync(ExperimentConfig config, String groupId, String eventName, boolean includeAll) {
        this.executor.a(new EventTask(this, config, groupId, eventName, includeAll));
    }

    public synchronized void trackEventNow(ExperimentConfig config, String groupId, String eventName) {
        if (!this.shutdown) {
            this.experimentStore.a(config, groupId, eventName, this.metricsStore.f(), this.activeExperimentIds, this.createSnapshot());
        }
    }

    public synchronized void dispatchEvent(ExperimentConfig eventData) {
        if (!this.shutdown) {
            this.experimentStore.a(eventData);
        }
    }

    public synchronized void flushPending() {
        if (!this.shutdown) {
            this.experimentStore.f();
        }
    }

    synchronized void finishRefresh(boolean finalRecalculation, ReportStats stats) {
        this.pendingEnrollments.clear();
        LinkedList newTimestamps = new LinkedList();
        Iterator idIterator = this.getActiveExperimentIds().iterator();

        while (idIterator.hasNext()) {
            Long experimentId = (Long) idIterator.next();
            newTimestamps.add(this.toEnrollmentRecord(experimentId));
        }

        if (finalRecalculation) {
            this.eventLog.a(-1, this.getActiveExperimentIds(), newTimestamps);
        } else {
            int seqNum = this.getCurrentState().a().e();
            this.eventLog.a(seqNum, this.getActiveExperimentIds(), newTimestamps);
        }

        this.enrollmentStore.a(this.getCurrentSnapshot());
        this.metricsStore.a(stats.a(), stats.b());

        Map customAttributes;
        try {
            customAttributes = this.propertyProvider.a();
        } catch (RuntimeException e) {
            Logger.b(TAG, STRINGS[38], e);
            customAttributes = new HashMap();
        }

        if (this.attributeStore.a(AttributeType.d, customAttributes)) {
            this.eventLog.a(this.getActiveExperimentIds(), newTimestamps);
        }

        this.requestSender.c();
        this.scheduleRefreshTask();
        this.scheduleSyncTask();
    }

    final synchronized void scheduleRefreshTask() {
        ExecutorHolder.b.submit(new FlushTask(this));
    }

    final synchronized void scheduleSyncTask() {
        ExecutorHolder.b.submit(new SyncTask(this));
    }

    final synchronized EvaluationContext createSnapshot() {
        int seqnum = 0;
        if (this.getCurrentState() != null) {
            seqnum = this.getCurrentState().a().e();
        }

        return new EvaluationContext(this.propertyProvider, this.getUserAttributes(), this.getDeviceAttributes(), this.getFeatureFlags(), this.getCustomAttributeList(), this.getTagSets(), this.deviceInfo.f(), seqnum);
    }

    public void enroll(Long experimentId) {
        if (!this.shutdown) {
            this.activeExperimentIds.add(experimentId);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.persistEnrollments();
        }
    }

    public void unenroll(Long experimentId) {
        if (!this.shutdown) {
            this.activeExperimentIds.remove(experimentId);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.persistEnrollments();
        }
    }

    public void clearEnrollments() {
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

    public synchronized void persistEnrollments() {
        if (!this.shutdown) {
            ExperimentState currentState = this.stateStore.f();
            if (currentState == null) {
                Logger.l(TAG, STRINGS[18]);
            } else {
                ExperimentState newState = currentState.a(this.activeExperimentIds);
                this.stateStore.a(newState);
            }
        }
    }

    public synchronized void persistDeviceId() {
        if (!this.shutdown) {
            ExperimentState currentState = this.stateStore.f();
            if (currentState == null) {
                Logger.l(TAG, STRINGS[46]);
            } else {
                ExperimentState newState = currentState.a(this.identity.b());
                this.stateStore.a(newState);
            }
        }
    }

    public synchronized Long getSessionId() {
        ExperimentState currentState = this.stateStore.f();
        return currentState != null ? currentState.d() : null;
    }

    void updatePendingCount(Integer newCount) {
        Logger.s(TAG, STRINGS[5] + newCount);
        if (!this.configuration.d().d()) {
            this.pushRegistrar.a(STRINGS[4], newCount);
        } else {
            this.pendingCount += newCount;
            Logger.s(TAG, STRINGS[6] + this.pendingCount);
            if (this.pendingCount == 0) {
                synchronized (this) {
                    this.experimentStore.g();
                }
            }
        }
    }

    public void registerCallbacks(HookRegistry registry) {
        registry.a(new HookCallback(this));
    }

    public void uploadRecords(List<BindingList> timestamps) {
        if (!this.shutdown) {
            this.eventLog.b(timestamps);
        }
    }

    public void discardRecords(List<BindingList> timestamps) {
        if (!this.shutdown) {
            this.eventLog.a(timestamps);
        }
    }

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
                        experimentId = (Long) snapshot.a().get(experimentName);
                        ExperimentVariant selectedVariant = (ExperimentVariant) snapshot.b().get(experimentName);
                        if (selectedVariant == null) {
                            selectedVariant = (ExperimentVariant) snapshot.d().get(experimentName);
                            if (selectedVariant != null) {
                                if (selectedVariant instanceof CodeTestVariable) {
                                    Logger.f(TAG, STRINGS[7] + Hashing.a(experimentName) + STRINGS[9]);
                                } else {
                                    Logger.f(TAG, STRINGS[10] + Hashing.a(experimentName) + STRINGS[8]);
                                }
                            }
                        }

                        ExperimentVariant result = selectedVariant;
                        return result;
                    }
                }
            } finally {
                if (experimentId != null) {
                    this.notifyEnrollment(experimentId);
                }

            }
        }
    }

    private void notifyEnrollment(long experimentId) {
        Iterator<EventObserver> iterator = this.eventObservers.iterator();
        while (iterator.hasNext()) {
            iterator.next().a(experimentId);
        }
    }

    private void notifyObserversEvent(String eventName, EventType eventType, Map<String,Object> eventMap) {
        Iterator<EventObserver> iterator = this.eventObservers.iterator();
        while (iterator.hasNext()) {
            iterator.next().a(eventName, eventType, eventMap);
        }
    }

    private synchronized void dispatchExperimentRun(Long experimentId, boolean newEnrollment) {
        ExperimentSnapshot snapshot = this.getCurrentSnapshot();
        if (snapshot != null) {
            Config config = snapshot.f().a();
            if (config instanceof ExperimentConfig) {
                ExperimentConfig exp = (ExperimentConfig)config;
                Experiment experiment = exp.a(experimentId);
                if (newEnrollment) {
                    this.reportParticipation(experiment);
                }

                if(this.runListener != null && experiment != null) {
                    executor.a(new RunNotifier(this, experiment, newEnrollment));
                }
            }
        }
    }

    void notifyExperimentRun(Experiment exp, boolean newExperiment) {
        Apptimize.OnExperimentRunListener localListener;
        synchronized (this) {
            localListener = this.runListener;
        }
        if (localListener != null) {
            localListener.onExperimentRun(exp.k(), exp.i(), newExperiment);
        }
    }

    public synchronized void participateByName(String experimentNamesString) {
        if (!this.shutdown) {
            ExperimentSnapshot snapshot = this.getCurrentSnapshot();
            if (snapshot != null) {
                Long experimentId = (Long)snapshot.a().get(experimentNamesString);
                if (experimentId != null) {
                    if (snapshot.b().containsKey(experimentNamesString)) {
                        long experimentLongId = experimentId;
                        boolean newEnrollment = this.enrollmentStore.a(experimentLongId, this.findExperiment(experimentId).f());
                        this.dispatchExperimentRun(experimentId, newEnrollment);
                        if (this.pendingEnrollments.add(experimentLongId)) {
                            this.metricsStore.a(experimentLongId);
                            this.eventLog.a(this.toEnrollmentRecord(experimentId));
                            this.recordEnrollment(experimentLongId);
                            this.requestSender.c();
                        }
                    }

                }
            }
        }
    }

    private Experiment findExperiment(long id) {
        ExperimentState state = this.experimentStore.a();
        if (state == null) {
            return null;
        } else {
            Config config = state.a();
            if (!(config instanceof ExperimentConfig)) {
                return null;
            } else {
                ExperimentConfig exp = (ExperimentConfig)config;
                Experiment experiment = exp.a(id);
                return experiment;
            }
        }
    }

    TimestampTriple toEnrollmentRecord(long id) {
        Experiment experiment = this.findExperiment(id);
        return new TimestampTriple(experiment.m(), experiment.g(), experiment.f());
    }

    private void recordEnrollment(long experimentId) {
        Experiment experiment = this.findExperiment(experimentId);
        if (experiment.f() != -1) {
            String key = "" + experimentId + "" + experiment.g();
            String applicationKey = "" + experiment.l() + "" + experiment.g();
            if (this.attributeStore.a(AttributeType.k, key) == null || this.attributeStore.a(AttributeType.k, applicationKey) == null) {
                Logger.e(TAG, STRINGS[39] + key + STRINGS[42] + applicationKey + STRINGS[40] + String.valueOf(experiment.f()));
                this.setTypedAttribute(AttributeType.k, key, new Integer(experiment.f()));
                this.setTypedAttribute(AttributeType.k, applicationKey, new Integer(experiment.f()));
            } else {
                Logger.e(TAG, STRINGS[41]);
            }

        }
    }

    public void participate(long experimentId) {
        if (this.shutdown) {
            TraceLog.a(STRINGS[35] + experimentId);
            return;
        }

        TraceLog.a(STRINGS[34] + experimentId);
        synchronized (this) {
            if (!this.pendingEnrollments.add(experimentId)) {
                TraceLog.b(STRINGS[37], Long.valueOf(experimentId));
                if (this.getActiveExperimentIds().contains(experimentId)) {
                    TraceLog.b(STRINGS[33], Long.valueOf(experimentId));
                    this.dispatchExperimentRun(experimentId, false);
                }

                return;
            }
        }

        try {
            synchronized (this) {
                this.metricsStore.a(experimentId);
                if (this.getActiveExperimentIds().contains(experimentId)) {
                    TraceLog.b(STRINGS[36], Long.valueOf(experimentId));
                    this.eventLog.a(this.toEnrollmentRecord(experimentId));
                    boolean newEnrollment = this.enrollmentStore.a(experimentId, this.findExperiment(experimentId).f());
                    this.dispatchExperimentRun(experimentId, newEnrollment);
                    this.recordEnrollment(experimentId);
                }

                this.requestSender.c();
            }
        } finally {
            this.notifyEnrollment(experimentId);
        }
    }

    public void trackMetricValue(String metricName, double value) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.b(metricName, value);
                Map<String,Object> eventObjects = new HashMap<>();
                eventObjects.put(STRINGS[45], value);
                this.eventLog.a(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.c();
            }
        }
    }

    public void trackIncrement(String metricName) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.b(metricName, 1.0D);
                Map<String,Object> eventObjects = new HashMap<>();
                this.eventLog.a(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.c();
            }
        }
    }

    public void trackCustomEvent(String name, EventType type, Map<String, Object> eventProps) {
        if (!this.shutdown) {
            if (name == null) {
                throw new NullPointerException(STRINGS[23]);
            }
            notifyObserversEvent(name, type, eventProps);

            synchronized (this) {
                if (type != EventType.m && type != EventType.h) {
                    this.metricsStore.b(type.getV3Prefix() + buildEventName(name, type, eventProps), 1.0D);
                }
                this.eventLog.a(name, type, eventProps);
                this.requestSender.c();
            }
        }
    }

    // Builds the metric name for the two event types that carry their details in the properties
    private static String buildEventName(String name, EventType type, Map<String, Object> eventProps) {
        if (type == EventType.j || type == EventType.e) {
            String eventName = "";
            if (eventProps.containsKey(STRINGS[63])) {
                eventName += eventProps.get(STRINGS[60]);
            }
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

    public void trackEventWithParams(String name, Map<String, Object> params) {
        if (!this.shutdown) {
            synchronized (this) {
                this.eventLog.a(name, params);
                this.requestSender.c();
            }
        }
    }

    public void trackIncrementSilently(String metricName) {
        if (!this.shutdown) {
            Map<String,Object> eventObjects = new HashMap<>();
            notifyObserversEvent(metricName, EventType.l, eventObjects);
            synchronized (this) {
                this.metricsStore.b(metricName, 1.0D);
                this.eventLog.a(metricName, EventType.l, eventObjects);
                this.requestSender.c();
            }
        }
    }

    public void setMetricValue(String metricName, double value) {
        if (!this.shutdown) {
            synchronized (this) {
                this.metricsStore.a(metricName, value);
                Map<String,Object> eventObjects = new HashMap<>();
                eventObjects.put(STRINGS[22], value);
                this.eventLog.a(metricName, EventType.l, eventObjects);
                this.notifyObserversEvent(metricName, EventType.l, eventObjects);
                this.requestSender.c();
            }
        }
    }

    public void sendRequest() {
        if (!this.shutdown) {
            ExperimentState snapshot;
            ReportStats currentStats;
            Map<String,Object> userAttributes;
            Map<String,Object> deviceAttributes;
            long seqnum;
            List<Map<String, Object>> records;
            List<Experiment> experiments;
            synchronized (this) {
                snapshot = this.experimentStore.a();
                if (snapshot == null) {
                    Logger.b(TAG, STRINGS[43]);
                    return;
                }

                currentStats = this.metricsStore.f();
                userAttributes = this.attributeStore.f();
                deviceAttributes = this.attributeStore.g();
                seqnum = this.metricsStore.h();
                records = this.eventLog.f();
                experiments = snapshot.a().c();
                if (experiments == null || experiments.size() == 0) {
                    Logger.b(TAG, STRINGS[44]);
                    return;
                }
            }

            HttpURLConnection connection = this.requestSender.a(experiments, snapshot, currentStats, userAttributes, deviceAttributes, seqnum, records, this.getCurrentSnapshot());
            if (connection != null) {
                this.metricsStore.a(currentStats);
                this.eventLog.a(records, connection);
            }
        }
    }

    public synchronized void shutdownController() {
        this.shutdown = true;
        this.eventLog.d();
        this.metricsStore.a();
        this.requestSender.a();
    }

    public synchronized List<ExperimentBundle> getExperimentList() {
        if (this.shutdown) {
            return new ArrayList();
        } else {
            ExperimentSnapshot snapshot = this.experimentStore.h();
            return snapshot == null ? new ArrayList() : snapshot.e();
        }
    }

    public synchronized ExperimentState getCurrentState() {
        return this.experimentStore.a();
    }

    public synchronized void setUserAttribute(String key, Object value) {
        this.setTypedAttribute(AttributeType.b, key, value);
    }

    public synchronized void setTypedAttribute(AttributeType type, String key, Object value) {
        AttributeUpdate mutator = new AttributeUpdate(this, key, value);
        this.updateAttributes(type, mutator);
    }

    public synchronized void updateAttributes(AttributeType type, Map<String,Object> attributes) {
        if (!this.shutdown) {
            boolean changed = this.attributeStore.a(type, attributes);
            if (changed && type != AttributeType.k) {
                String source = STRINGS[47];
                this.refreshWithSource(source);
            }

        }
    }

    public synchronized void markTypeChanged(AttributeType type) {
        this.markTypesChanged(Arrays.asList(type));
    }

    public synchronized void markTypesChanged(List<AttributeType> types) {
        if (!this.shutdown) {
            Iterator typeIterator = types.iterator();

            while (typeIterator.hasNext()) {
                AttributeType type = (AttributeType)typeIterator.next();
                this.attributeStore.b(type);
            }

            String source = STRINGS[17];
            this.refreshWithSource(source);
        }
    }

    private synchronized void refreshWithSource(String source) {
        ExperimentState state = this.experimentStore.a();
        if (state != null) {
            Config config = state.a();
            if (config instanceof ExperimentConfig) {
                this.refreshExperimentsThen(Collections.emptyMap(), Collections.emptyMap(), new SourceRunnable(this, source));
            }
        }
    }

    private synchronized void initReflection() {
        try {
            Class classWrapper = Class.forName(STRINGS[27]);
            this.reportMethod = classWrapper.getDeclaredMethod(STRINGS[30], String.class, Map.class);
            this.enrollmentsMethod = classWrapper.getDeclaredMethod(STRINGS[29], String.class, String[].class);
            Logger.n(TAG, STRINGS[32]);
        } catch (ClassNotFoundException e) {
            Logger.n(TAG, STRINGS[31]);
        } catch (NoSuchMethodException e) {
            Logger.j(TAG, STRINGS[28]);
        }

    }

    public synchronized void reportParticipation(Experiment experiment) {
        if (this.reportMethod != null && this.enrollmentsMethod != null && this.debugMode) {
            try {
                String analyticsEvent = STRINGS[12];
                String testId = experiment.k();
                String testName = experiment.i();
                HashMap dimensionMap = new HashMap();
                dimensionMap.put(STRINGS[16], experiment.k());
                dimensionMap.put(STRINGS[13], experiment.i());
                dimensionMap.put(STRINGS[15], testId + "" + testName);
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
                Logger.j(TAG, STRINGS[11]);
            } catch (InvocationTargetException e) {
                Logger.j(TAG, STRINGS[14]);
            }
        }
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        Map testInfoMap = new HashMap();
        ExperimentState currentState = this.experimentStore.a();
        if (currentState == null) {
            return Collections.unmodifiableMap(testInfoMap);
        } else {
            Config config = currentState.a();
            if (!(config instanceof ExperimentConfig)) {
                return Collections.unmodifiableMap(testInfoMap);
            } else {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                Map enrollmentTimes = this.enrollmentStore.a();
                Iterator idIterator = this.getActiveExperimentIds().iterator();

                while (idIterator.hasNext()) {
                    Long experimentId = (Long) idIterator.next();
                    Experiment experiment = experimentConfig.a(experimentId);
                    if (experiment == null) {
                        Logger.j(TAG, STRINGS[21] + experimentId + STRINGS[20]);
                    } else {
                        Date enrollmentDate = null;
                        if (enrollmentTimes.containsKey(experimentId)) {
                            enrollmentDate = new Date((Long) enrollmentTimes.get(experimentId));
                        }

                        Date firstParticipationDate = null;
                        if (experiment.h() != null) {
                            firstParticipationDate = new Date(experiment.h());
                        }

                        String participationKey = "" + experimentId + "" + experiment.g();
                        Integer numberOfParticipations = (Integer) this.attributeStore.a(AttributeType.k, participationKey);
                        if (numberOfParticipations == null) {
                            numberOfParticipations = 0;
                        }

                        ApptimizeTestInfo testInfo = new ApptimizeTestInfo(experiment.k(), experiment.l(), experiment.i(), experimentId, firstParticipationDate, enrollmentDate, this.enrollmentStore.a(experimentId.longValue()), experiment.g(), experiment.f(), numberOfParticipations);
                        testInfoMap.put(experiment.k(), testInfo);
                    }
                }

                return Collections.unmodifiableMap(testInfoMap);
            }
        }
    }

    public synchronized Map<Long, Map<String, Object>> getExperimentData() {
        Map experimentData = new HashMap();
        ExperimentState currentState = this.experimentStore.a();
        if (currentState == null) {
            return Collections.unmodifiableMap(experimentData);
        } else {
            Config config = currentState.a();
            if (!(config instanceof ExperimentConfig)) {
                return Collections.unmodifiableMap(experimentData);
            } else {
                ExperimentConfig experimentConfig = (ExperimentConfig)config;
                Iterator experimentIterator = experimentConfig.i().iterator();

                while (experimentIterator.hasNext()) {
                    Experiment experiment = (Experiment) experimentIterator.next();
                    Map experimentMap = new HashMap();
                    experimentMap.put(STRINGS[3], experiment.m());
                    experimentMap.put(STRINGS[0], experiment.i());
                    experimentMap.put(STRINGS[1], experiment.l());
                    experimentMap.put(STRINGS[2], experiment.k());
                    experimentData.put(experiment.m(), Collections.unmodifiableMap(experimentMap));
                }

                return Collections.unmodifiableMap(experimentData);
            }
        }
    }


    public synchronized void setUserId(String customUserId) {
        if (!MapUtil.a(this.userId, customUserId)) {
            this.userId = customUserId;
            this.eventLog.a(customUserId);
            this.experimentStore.a(customUserId);
            AttributeType[] types = new AttributeType[]{AttributeType.b, AttributeType.j, AttributeType.f, AttributeType.i, AttributeType.g};
            this.markTypesChanged(Arrays.asList(types));
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getApiKey() { return this.apiKey; }

    public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    final synchronized Set<Long> getActiveExperimentIds() {
        return this.experimentStore.i();
    }

    public synchronized AttributeSource getPropertyProvider() {
        return this.propertyProvider;
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return this.experimentStore.h();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(this.attributeStore.g());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return this.attributeStore.a();
    }

    public synchronized Map<String, Object> getAttributesFiltered(AttributeScope scope) {
        return this.attributeStore.a(scope);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return this.attributeStore.a(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlags.a());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(this.segmentRegistry.f());
    }

    public synchronized List<Map<String, Object>> getCustomAttributeList() {
        return Collections.unmodifiableList(this.attributeList.f());
    }

    public static Map<String, Object> getAttribute(AttributeStore store, AttributeType type) {
        return store.a(type);
    }

    static {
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
        return new String(chars).intern();
    }
}
