package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's entry point: setup, and the calls that start its runnables and providers. */
public final class Apptimize {
    // guards read by other classes; never set
    static boolean controlFlag;
    static boolean flowFlag;

    static final String logTag = Apptimize.class.getSimpleName();
    /** The SDK once set up, else null. */
    static volatile VariantFactory core;
    /** The safe mode, which may block the SDK's actions. */
    static volatile StateFileStore safeMode;
    static volatile boolean isTestModeEnabled;
    /** In test mode, the variant to run for each test name. */
    static final Map<String, String> testOverrides = new ConcurrentHashMap<>();

    private Apptimize() {
    }

    /** Sets the SDK up, if the app's licence is verified. */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        CacheConfig config = new CacheConfig();
        PreferenceStore.initialize(config);
        if (!AppEnvironment.verifyKey(context, appKey, AppEnvironment.createConfig(context), new OperatingSystem(), config)) {
            Logger.error(logTag, "The licence is not verified: the SDK does not start");
            return;
        }
        start(context, appKey, options, config);
    }

    /** Creates the SDK's parts, joins them and starts them. */
    static synchronized void start(Context context, String appKey, ApptimizeOptions options, CacheConfig config) {
        if (core != null) {
            Logger.warn(logTag, "Already set up");
            return;
        }
        Context app = context.getApplicationContext();
        Properties properties = options.getProperties();
        VariantFactory.validateProperties(properties);
        RuntimeSettings settings = config.getRuntime();
        settings.uploadIntervalMs = VariantFactory.getUploadIntervalMs(properties);
        settings.debug = Boolean.TRUE.equals(VariantFactory.getDebugFlag(properties));
        settings.offline = VariantFactory.isOfflineMode(properties);
        isTestModeEnabled = VariantFactory.isTestMode(properties);
        config.serverUrl = settings.offline ? null : options.getServerUrl();

        PreferenceStore.initialize(config);
        StateFileStore safeMode = new StateFileStore(app, config, config.getState().isMainProcess(), settings.debug);
        safeMode.reportTo(config);
        Apptimize.safeMode = safeMode;

        File files = app.getFilesDir();
        AttributeDatabase database = new AttributeDatabase(app, "attributes.db");
        ExecutorHolder2 primary = new ExecutorHolder2(database);
        ExecutorHolder2 secondary = new ExecutorHolder2(database);
        EventLog eventLog = new EventLog(config, new FileStorage(new File(files, "events")), Executors.newSingleThreadExecutor(),
                payload -> Logger.verbose(logTag, "Recorded " + payload));
        AttributeStore attributes = new AttributeStore();
        MetricsStore metrics = new MetricsStore();
        DeviceInfo deviceInfo = new DeviceInfo(Map.of());
        // the image loader is the controller's last preprocessor: new metadata applies once its images are in
        ActivityTracker2 tracker = new ActivityTracker2();
        ImageLoader images = new ImageLoader(app, tracker, ExecutorHolder.backgroundExecutor, new LoaderOptions(), config);
        ExperimentController controller = new ExperimentController(new StateStore(new File(files, "state"), config), eventLog,
                new AttributeList(), metrics, attributes, new FeatureFlags(), new SegmentRegistry(), new EnrollmentStore(), null, null,
                new AttributeStore(), appKey, appKey, AppEnvironment.getStoredUserId(app), Map.of(), Map.of(), primary, secondary,
                images, new RequestSender(config), app, config, deviceInfo, true, settings.debug);
        // the user's attributes are kept in the attribute database: loaded now, saved soon after the experiments are worked out
        ExperimentStore2 stored = new ExperimentStore2(new RequestHandler() { }, primary, config);
        stored.register(ExperimentStore2.objectCallback, new StoredUserAttributes(controller));
        stored.flush();
        controller.addProcessedListener(stored::scheduleDefaultSave);

        // the dashboard, at the server property's address, connects while the app is in the foreground
        String deviceId = config.getIdentityProvider().getDeviceId();
        ServerCommandHandler dashboard = new ServerCommandHandler(deviceId, appKey, AppEnvironment.getDeviceName(options, deviceId),
                VariantFactory.getServerUrl(properties), new ConnectionSettings("", 10000), new ConfigManager(controller, deviceInfo),
                new ResultsManager(metrics), config, settings.offline);
        LifecycleMonitor lifecycle = new LifecycleMonitor((Application) app);
        dashboard.attach(lifecycle);
        dashboard.start();
        // the method hooks, through the engine named in the options, before the visual engine asks for them
        if (options.getHookEngineClass() != null) {
            try {
                AgentState.install(new ReflectionHook(Class.forName(options.getHookEngineClass()), config));
            } catch (ClassNotFoundException e) {
                Logger.error(logTag, "No hooking engine " + options.getHookEngineClass());
            }
        }
        // the visual engine follows the app's activities, their pages and objects
        new ViewEventManager(app.getClassLoader(), lifecycle, dashboard, config, controller, tracker, images, false);
        LogWriter.init(config, app);

        VariantFactory factory = new VariantFactory(controller, dashboard, config, app, appKey, primary, secondary, options, properties);
        core = factory;
        factory.startSdk();
    }

    /** Options given for one call: they are logged with what the call is. */
    static void applyOptions(ApptimizeOptions options, ErrorCode code) {
        if (options != null) {
            Logger.debug(logTag, code + " with device name " + options.getDeviceName());
        }
    }

    /** The server disabled this SDK version: the experiments stop. */
    static void onRemoteDisable() {
        VariantFactory factory = core;
        if (factory != null) {
            factory.getStore().shutdownController();
        }
    }

    static void reportUnsupported(String what) {
        Logger.error(logTag, "Unsupported: " + what);
    }

    /** Runs the code-block test: the enrolled variant's method, or baseline. @return what the method threw, or null */
    public static RuntimeException runTest(String testName, ApptimizeTest test, ApptimizeOptions options) {
        return new ThrowableCapture(test, testName, options).get();
    }

    /** Counts one of the event. */
    public static void track(String eventName) {
        new MetricReportTask(new MetricHost(eventName)).run();
    }

    public static void track(String eventName, double value) {
        new EventTrackTask(eventName, value).run();
    }

    public static void setMetricValue(String metricName, double value) {
        new MetricRunnable(metricName, value).run();
    }

    /** Sets the app's own id for the user. */
    public static void setCustomerUserId(String userId) {
        new ExperimentIdRunnable(userId).run();
    }

    /** Registers the variable; one registered before under its name with the same default is given instead. */
    public static ApptimizeVar<?> registerVariable(ApptimizeVar<?> variable) {
        return new ApptimizeVarProvider(variable).get();
    }

    public static void setVariableValue(ApptimizeVar<?> variable, Object value) {
        new VariableUpdateTask(variable, value).run();
    }

    /** The SDK's id for the user, or null before it is set up. */
    public static String getUserId() {
        return new BlockingStringSupplier().get();
    }

    /** Puts the text on the clipboard, from a thread of its own. */
    public static void copyToClipboard(Context context, String text) {
        new ClipboardCopyThread(context, new AtomicReference<>(text)).start();
    }

    /** The variable's value for the user: its selected variant's, or its default. */
    @SuppressWarnings("unchecked")
    public static <T> T getVariableValue(ApptimizeVar<T> variable) {
        VariantFactory factory = coreOnceSetUp();
        return factory == null ? (T) VariableAccessor.getDefaultValue(variable) : factory.getVariableValue(variable);
    }

    /** Sets the user's attribute, for targeting; a null value removes it. */
    public static void setUserAttribute(String name, Object value) {
        VariantFactory factory = coreOnceSetUp();
        if (factory != null) {
            factory.setUserAttribute(name, value);
        }
    }

    /** What the app can learn of each experiment the user is in, by its name; empty before setup. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        VariantFactory factory = coreOnceSetUp();
        return factory == null ? Map.of() : factory.getTestInfos();
    }

    /** The listener hears each experiment that runs for the user; it takes the place of the one before. */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        VariantFactory factory = coreOnceSetUp();
        if (factory != null) {
            factory.addRunListener(listener);
        }
    }

    /** The listener hears each time the experiments are worked out. */
    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        VariantFactory factory = coreOnceSetUp();
        if (factory != null) {
            factory.addProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        VariantFactory factory = coreOnceSetUp();
        if (factory != null) {
            factory.removeProcessedListener(listener);
        }
    }

    /** The SDK, or null with a warning before it is set up. */
    private static VariantFactory coreOnceSetUp() {
        VariantFactory factory = core;
        if (factory == null) {
            Logger.warn(logTag, "Not set up");
        }
        return factory;
    }

    /** Hears each experiment that runs for the user. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    /** Hears that the experiments were worked out after new metadata or attributes. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
