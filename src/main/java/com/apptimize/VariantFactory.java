/*
 * Acts as the SDK's main facade: it holds the experiment store, server command queue, cache
 * config, executors and app settings, and forwards tracking, attribute and listener calls to the
 * store. It runs code experiments by picking a method on the user's test object by reflection and
 * invoking it, falling back to the test's baseline when the method can't be found or used. It
 * reads user-supplied Properties, validating their keys and resolving environment, region, build
 * variant and interval settings. All log and error text, allowed keys and lookup tables come from
 * string tables built in the static initializer, so that block must finish before any other member
 * is used.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Members fall into two groups: instance methods that delegate to the injected store and queue,
 * and static helpers for reflection-based test running and property parsing, which need no
 * instance.
 */
public class VariantFactory {
    private static final String tag = VariantFactory.class.getSimpleName();
    public static String versionName;
    /**
     * Property names accepted by validateProperties; any other key makes validation throw.
     */
    static final Set<String> allowedKeys;
    /**
     * Maps a raw property value to the environment name returned by getEnvironmentName; a value
     * missing from the map is rejected by lookupMapped.
     */
    static final Map<String, String> primaryMap;
    /**
     * Value table for getRegion, read through lookupMapped.
     */
    static final Map<String, String> secondaryMap;
    /**
     * Value table for getBuildVariant, read through lookupMapped.
     */
    static final Map<String, String> tertiaryMap;
    /**
     * Indexed table of message fragments and property names; every log message and property lookup
     * below picks entries from it by position, so reordering entries changes behaviour.
     */
    private static final String[] strings;

    // All string constants are stored masked and unmasked once when the class loads.
    static {
        strings = new String[] {
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
                unmask(toMaskedChars("")),
        };

        versionName = unmask(toMaskedChars(""));

        Set<String> ks = new HashSet<>();
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        ks.add(unmask(toMaskedChars("")));
        allowedKeys = Collections.unmodifiableSet(ks);

        Map<String, String> m = new HashMap<>();
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        primaryMap = Collections.unmodifiableMap(m);

        m = new HashMap<>();
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        secondaryMap = Collections.unmodifiableMap(m);

        m = new HashMap<>();
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        m.put(unmask(toMaskedChars("")), unmask(toMaskedChars("")));
        tertiaryMap = Collections.unmodifiableMap(m);
    }

    private final ExperimentController store;
    private final ServerCommandHandler eventQueue;
    private final CacheConfig config;
    private final Context context;
    private final String appKey;
    private final ExecutorHolder2 primaryExecutor;
    private final ExecutorHolder2 secondaryExecutor;
    private final ApptimizeOptions options;
    private final Properties properties;
    public VariantFactory(ExperimentController store, ServerCommandHandler eventQueue, CacheConfig config,
                          Context context, String appKey, ExecutorHolder2 primaryExecutor, ExecutorHolder2 secondaryExecutor, ApptimizeOptions options, Properties properties) {
        // The static flag is read once before the fields are assigned, and when it is set
        // Logger.counter is bumped once per construction.
        boolean flag = CacheConfig.enabled;
        this.store = store;
        this.eventQueue = eventQueue;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.primaryExecutor = primaryExecutor;
        this.secondaryExecutor = secondaryExecutor;
        this.options = options;
        this.properties = properties;
        if (flag) {
            Logger.counter++;
        }
    }

    /**
     * Returns a RuntimeException rather than throwing it, so the caller decides whether to
     * rethrow; null means the chosen method or the baseline ran without a runtime failure reaching
     * this point. With a null test the method name is the table's default entry, and no
     * participation is recorded.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest userTest, CodeTestVariable test, String testName, ExperimentController store) {
        String methodName = strings[16];

        try {
            // getMethod only finds public no-argument methods, including inherited ones.
            if (test != null) methodName = test.getMethodName();
            Method method = null;
            try {
                method = userTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // On a failed lookup, one alternate name is built by substring replacement, chosen
                // by which marker substring the name contains; if neither matches, newMethodName
                // stays null and no second lookup is made.
                String newMethodName = null;
                String reportedName = methodName;
                if (methodName.contains(strings[23])) {
                    newMethodName = methodName.replace(strings[19], strings[30]);
                } else if (methodName.contains(strings[18])) {
                    newMethodName = methodName.replace(strings[26], strings[22]);
                    // Only in this branch does the warning report the rewritten name; the first
                    // branch keeps reporting the name originally requested.
                    reportedName = newMethodName;
                }

                try {
                    if (newMethodName != null) {
                        method = userTest.getClass().getMethod(newMethodName);
                        methodName = newMethodName;
                    }
                } catch (NoSuchMethodException e2) {
                    method = null;
                }

                // Covers both a failed second lookup and the case where no alternate name was
                // built; the baseline runs instead, and an exception it throws is caught by the
                // outer handler and returned.
                if (method == null) {
                    Logger.warn(tag, strings[29] + reportedName + strings[34] + testName + strings[25]);
                    methodName = strings[28];
                    userTest.baseline();
                    return null;
                }
            }

            if (test != null) {
                Logger.info(tag, strings[37] + testName + strings[24] + methodName + strings[46]);
            }

            // Any declared checked exception makes the method unusable here, because Method.invoke
            // would wrap it and the caller only handles runtime failures; such a method falls back
            // to the baseline. When CacheConfig.enabled is set, the loop stops after examining the
            // first declared type.
            Class<?>[] exceptions = method.getExceptionTypes();
            for (Class<?> cls : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(cls)) {
                    Logger.warn(tag, strings[20] + methodName + strings[21] + testName + strings[32]);
                    methodName = strings[33];
                    userTest.baseline();
                    return null;
                }
                if (CacheConfig.enabled) {
                    break;
                }
            }

            // Participation is recorded before the method is invoked, so it is counted even if the
            // invoked method then throws.
            if (test != null && store != null) {
                store.participateByName(Hashing.build(strings[41], null, testName));
            }

            try {
                // A runtime exception thrown by the user's method arrives wrapped in
                // InvocationTargetException; its cause is unwrapped and handed back, while checked
                // causes or Errors are only logged and yield null.
                method.invoke(userTest);
            } catch (IllegalAccessException e) {
                Logger.error(tag, strings[44] + methodName + strings[35] + testName + strings[38], e);
                methodName = strings[15];
                userTest.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(tag, strings[40] + methodName + strings[36] + testName + strings[43], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Logger.error(tag, strings[42] + methodName + strings[31] + testName + strings[17], e);
                    return null;
                }
            }

            return null;
        } catch (RuntimeException e) {
            Logger.error(tag, strings[27] + methodName + strings[39] + testName + strings[45], e);
            return e;
        }
    }

    /**
     * Resolves the experiment id for the test name and passes the variant on only if it is a
     * CodeTestVariable; a missing or differently typed variant leaves test null, so
     * invokeTestMethod falls back to its default method name.
     */
    public RuntimeException runExperiment(String testName, ApptimizeTest userTest) {
        CodeTestVariable test = null;
        try {
            String experimentId = Hashing.build(strings[57], null, testName);
            ExperimentVariant variant = store.getVariant(experimentId);
            if (variant == null) {
                Logger.debug(tag, strings[56] + testName + strings[58]);
                if (CacheConfig.enabled) {
                    Logger.info(tag, strings[60] + testName + strings[59]);
                }
            } else if (variant instanceof CodeTestVariable) {
                test = (CodeTestVariable) variant;
            } else {
                Logger.info(tag, strings[60] + testName + strings[59]);
            }
        } catch (Exception e) {
            // If resolving the variant fails, the baseline runs directly without reflection; a
            // runtime exception from the baseline is returned, not thrown.
            Logger.error(tag, strings[61], e);
            try {
                userTest.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }

        return invokeTestMethod(userTest, test, testName, store);
    }

    public ExperimentController getStore() {
        return store;
    }

    public ServerCommandHandler getEventQueue() {
        return eventQueue;
    }

    public RuntimeSettings getSettings() {
        return config.getRuntime();
    }

    public void trackIncrement(String key) {
        store.trackIncrement(key);
    }

    public void setMetricValue(String key, double value) {
        store.setMetricValue(key, value);
    }

    public void trackMetricValue(String key, double value) {
        store.trackMetricValue(key, value);
    }

    public void trackEvent(String eventName, EventType eventType, Map<String, Object> dimensions) {
        // The store receives its own copy, so later changes to the caller's map don't affect the
        // tracked event; a null map throws NullPointerException when copied.
        HashMap<String, Object> copy = new HashMap<>(dimensions);
        store.trackCustomEvent(eventName, eventType, copy);
    }

    /**
     * Returns the variable's default whenever no variant exists or a type or string-value check
     * fails; each mismatch is reported as VARIABLE_MISMATCH. Participation is recorded only after
     * every check passes.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        T defaultValue = (T) VariableAccessor.getDefaultValue(var);
        String key = VariableAccessor.getKey(var);

        ExperimentVariant variant = store.getVariant(key);
        if (variant == null) {
            // Keys are logged only in hashed form.
            Logger.debug(tag, strings[11] + Hashing.hash(key) + strings[6]);
            return defaultValue;
        }

        if (!variant.getType().equals(VariableAccessor.getTypeName(var))) {
            Logger.warn(tag, strings[5] + Hashing.hash(key) + strings[1] + variant.getType() + strings[2]);
            config.getReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }

        // A non-null string value on the variable means the variant must be a StringVariableValue
        // with exactly that string; for example, a variable holding "a" against a variant holding
        // "b" returns the default.
        String defaultStringValue = VariableAccessor.getStringValue(var);
        if (defaultStringValue != null) {
            if (variant instanceof StringVariableValue) {
                String valueString = ((StringVariableValue) variant).getStringValue();
                if (!defaultStringValue.equals(valueString)) {
                    Logger.warn(tag, strings[8] + Hashing.hash(key) + strings[10] + valueString + strings[9]);
                    config.getReporter().report(ErrorCode.VARIABLE_MISMATCH);
                    return defaultValue;
                }
            } else {
                Logger.warn(tag, strings[7] + Hashing.hash(key) + strings[4]);
                config.getReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }

        store.participateByName(key);

        T value;
        // A default variant normally yields the caller's default value, but when
        // CacheConfig.enabled is set the variant's own value is used instead.
        if (variant.isDefault()) {
            value = defaultValue;
            if (CacheConfig.enabled) value = (T) variant.getValue();
        } else {
            value = (T) variant.getValue();
        }
        Logger.info(tag, strings[3] + Hashing.hash(key) + strings[0] + value + "");
        return value;
    }

    /**
     * Each attribute change is written to the store first and then, when a queue exists, variable
     * names are re-sent so the server sees the updated state.
     */
    public void setUserAttribute(String key, Object value) {
        store.setUserAttribute(key, value);
        ServerCommandHandler q = getEventQueue();
        if (q != null) q.sendVariableNames();
    }

    public void setTypedAttribute(AttributeType type, String key, Object value) {
        store.setTypedAttribute(type, key, value);
        ServerCommandHandler q = getEventQueue();
        if (q != null) q.sendVariableNames();
    }

    public void updateAttributes(AttributeType type, Map<String, Object> map) {
        store.updateAttributes(type, map);
        ServerCommandHandler q = getEventQueue();
        if (q != null) q.sendVariableNames();
    }

    public void markTypeChanged(AttributeType type) {
        store.markTypeChanged(type);
        ServerCommandHandler q = getEventQueue();
        if (q != null) q.sendVariableNames();
    }

    public Map<String, Object> getAttributesOfType(AttributeType type) {
        return store.getAttributesOfType(type);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getExperimentData() {
        return store.getExperimentData();
    }

    public void setUserId(String customUserId) {
        // The id is persisted through AppEnvironment before the in-memory store is updated.
        AppEnvironment.storeUserId(context, customUserId);
        store.setUserId(customUserId);
    }

    public String getUserId() {
        return store.getUserId();
    }

    public String getApiKey() {
        return store.getApiKey();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        // Sets rather than adds: a second call replaces the earlier run listener.
        store.setExperimentRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeProcessedListener(listener);
    }

    /**
     * Throws ApptimizeException on the first key not in allowedKeys or whose value is not a String
     * (getProperty then returns null), and trims each accepted value in place, so later getters
     * see trimmed text. When CacheConfig.enabled is set, only the first property is checked.
     */
    public static void validateProperties(Properties properties) {
        for (Enumeration<?> enumeration = properties.propertyNames(); enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            String value = properties.getProperty(key);

            if (value == null || !allowedKeys.contains(key)) {
                throw new ApptimizeException(strings[53] + key);
            }

            properties.setProperty(key, value.trim());
            if (CacheConfig.enabled) {
                break;
            }
        }
    }

    public static String getEnvironmentName(Properties properties) {
        // A direct setting takes precedence over the mapped lookup.
        if (properties.containsKey(strings[13])) {
            return properties.getProperty(strings[12]);
        }
        return lookupMapped(properties, strings[14], primaryMap);
    }

    public static String getRegion(Properties properties) {
        if (properties.containsKey(strings[67])) {
            return properties.getProperty(strings[65]);
        }
        return lookupMapped(properties, strings[66], secondaryMap);
    }

    public static String getBuildVariant(Properties properties) {
        if (properties.containsKey(strings[50])) {
            return properties.getProperty(strings[51]);
        }
        return lookupMapped(properties, strings[52], tertiaryMap);
    }

    /**
     * Returns null when the key is absent, the mapped value when the raw value is a known map key,
     * and throws ApptimizeException naming the key and the raw value otherwise.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> map) {
        if (properties.containsKey(key)) {
            String value = properties.getProperty(key);
            if (!map.containsKey(value)) {
                throw new ApptimizeException(strings[55] + key + strings[54] + value);
            }
            return map.get(value);
        }
        return null;
    }

    /**
     * Yields a value only when getRegion resolves to a non-null region; getRegion can itself throw
     * for an unknown mapped value. Values below 3000 ms are raised to 3000 and logged, so "1000"
     * or "-5" gives 3000 while "5000" stays 5000; non-numeric text throws ApptimizeException.
     */
    public static Long getPollIntervalMs(Properties properties) {
        if (getRegion(properties) == null) return null;

        String value = properties.getProperty(strings[49]);
        if (value != null) {
            Long pollInterval;
            try {
                pollInterval = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[47]);
            }
            if (pollInterval < 3000L) {
                pollInterval = 3000L;
                Logger.info(tag, strings[48]);
            }
            return pollInterval;
        }
        return null;
    }

    /**
     * Follows the same rules as getPollIntervalMs with its own property name and messages: null
     * without a region or value, a 3000 ms floor, and an exception for non-numeric text.
     */
    public static Long getUploadIntervalMs(Properties properties) {
        if (getRegion(properties) == null) return null;

        String value = properties.getProperty(strings[71]);
        if (value != null) {
            Long uploadInterval;
            try {
                uploadInterval = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[70]);
            }
            if (uploadInterval < 3000L) {
                uploadInterval = 3000L;
                Logger.info(tag, strings[69]);
            }
            return uploadInterval;
        }
        return null;
    }

    /**
     * Three-state result: null when unset, and otherwise true only for "true" in any letter case,
     * so any other text gives false.
     */
    public static Boolean getDebugFlag(Properties properties) {
        String value = properties.getProperty(strings[64]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getServerUrl(Properties properties) {
        return properties.getProperty(strings[68]);
    }

    /**
     * Unlike getDebugFlag, an unset property gives false rather than null.
     */
    public static boolean isOfflineMode(Properties properties) {
        String value = properties.getProperty(strings[63]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }
    public static boolean isTestMode(Properties properties) {
        String value = properties.getProperty(strings[62]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void startSdk() {
        initialize(primaryExecutor, secondaryExecutor, context, config);
    }

    /**
     * Order matters: executors start first, then stored preferences are cleared and stale state
     * files removed, and only then is the context provider installed for MapUtil.
     */
    public static void initialize(ExecutorHolder2 primaryExecutor, ExecutorHolder2 secondaryExecutor, Context context, CacheConfig config) {
        startExecutors(primaryExecutor, secondaryExecutor);

        PreferenceStore.getInstance().clearAll(context);

        StateFileStore.cleanupStaleFiles(context, config);

        MapUtil.setContextProvider(ContextProvider.get(context));
    }

    public static void startExecutors(ExecutorHolder2 primaryExecutor, ExecutorHolder2 secondaryExecutor) {
        // Disk writes are allowed on the calling thread only while the executors start; the
        // finally block restores the previous policy even if a start call throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryExecutor.getExecutor().start();
            secondaryExecutor.getExecutor().start();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public RuntimeException runTestByName(ApptimizeTest userTest, String testName, String methodName) {
        // Wraps the explicit method name in a new CodeTestVariable so invokeTestMethod uses it
        // instead of the default name; since test is non-null, participation is recorded when the
        // store exists.
        CodeTestVariable variant = new CodeTestVariable(testName, methodName, false, null, null);
        return invokeTestMethod(userTest, variant, testName, store);
    }

    // Single-character strings get an extra mask.
    private static char[] toMaskedChars(String text) {
        // Only one-element arrays are changed: any other length, including zero, is returned as
        // is. The loop body runs once, since length is never 0 when the while condition is
        // checked.
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Together with unmask's index-0 key of 6, a single character is XORed by 0x4f ^ 6 = 0x49
        // overall.
        chars[0] ^= 0x4f;
        return chars;
    }

    /**
     * XORs each char in place with a key that cycles every five positions (6, 54, 42, 5, 79); for
     * example index 7 has 7 % 5 = 2 and uses 42. The caller's array is overwritten, and the result
     * is interned so equal strings share one instance.
     */
    private static String unmask(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
