/*
 * Keeps the current ExperimentState and the ExperimentSnapshot worked out from it, and moves
 * metadata through three steps: fetchMetadata downloads it on the worker thread, applyConfig runs
 * it through the preprocessor chain and saves it, and refresh matches it against the user to
 * rebuild flags, active ids and the snapshot. The fields read across threads are volatile and are
 * replaced whole, never changed in place. Until some metadata is applied, refresh fetches instead
 * of evaluating.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Downloads the experiment metadata, runs the preprocessors over new metadata before it applies,
 * and works out from it which experiments and variants the user has.
 */
class ExperimentStore {
    static final String tag = ExperimentStore.class.getSimpleName();
    private final StateStore stateStore;
    private final ExecutorHolder2 worker;
    private final LinkedNode<TaskDispatcher> preprocessors;
    private final ExperimentController controller;
    private final FeatureFlags featureFlags;
    private final String apiKey;
    private final CacheConfig configuration;
    private volatile String userId;
    private volatile ExperimentState state;
    private volatile ExperimentSnapshot snapshot;
    private volatile Set<Long> activeIds = Collections.emptySet();
    private volatile Runnable refreshCallback;
    private String lastDocument;

    ExperimentStore(StateStore stateStore, ExecutorHolder2 worker, ExecutorHolder2 secondary, List<TaskDispatcher> preprocessors,
                    ExperimentController controller, DeviceInfo deviceInfo, FeatureFlags featureFlags, String apiKey, String userId,
                    String sdkKey, CacheConfig configuration, Map<String, Set<String>> tagSets) {
        this.stateStore = stateStore;
        this.worker = worker;
        this.preprocessors = LinkedNode.fromList(preprocessors);
        this.controller = controller;
        this.featureFlags = featureFlags;
        this.apiKey = apiKey;
        this.userId = userId;
        this.configuration = configuration;
        // Loaded once, at construction; a loaded state may hold no metadata, which getCurrentState
        // treats as no state.
        this.state = stateStore.load();
    }

    ExperimentState getCurrentState() {
        // Callers see null both before any state exists and when the stored metadata could not be
        // read.
        return state == null || state.getConfig() == null ? null : state;
    }

    ExperimentSnapshot getCurrentSnapshot() {
        return snapshot;
    }

    Set<Long> getActiveExperimentIds() {
        return activeIds;
    }

    void setRefreshCallback(RefreshCallback callback) {
        this.refreshCallback = callback;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /** Works the experiments out again on the worker, then runs onDone; without metadata, fetches it instead. */
    void refresh(ReportStats stats, Set<Long> requestedIds, EvaluationContext context, Runnable onDone) {
        ExperimentState current = state;
        if (current == null || current.getConfig() == null) {
            Logger.info(tag, "No metadata yet");
            fetchMetadata();
            return;
        }
        // Works from the state read once into current, so the config handed to the task is always
        // that state's own, even if applyConfig replaces state meanwhile.
        worker.execute(new ResultsApplyTask(this, (ConfigBase) current.getConfig(), stats, current, requestedIds, context, onDone));
    }

    /** The user has the experiments requested that the metadata has, if its targeting matches. */
    void applyBackgroundSync(ConfigBase config, ReportStats stats, ExperimentState current, Set requestedIds, EvaluationContext context) {
        // Targeting applies to the whole config: one unmet condition turns every experiment off.
        // For example, with three experiments and one failing condition, flags holds three false
        // entries and active stays empty.
        boolean targeted = Condition.filterNotMatching(config.getTargetingConditions(), context).isEmpty();
        Map<String, Long> ids = new HashMap<>();
        Map<String, ExperimentVariant> selected = new HashMap<>();
        Map<String, ExperimentVariant> defaults = new HashMap<>();
        Map<String, Boolean> flags = new HashMap<>();
        Set<Long> active = new HashSet<>();
        for (Experiment experiment : config.getFilterList()) {
            String name = experiment.getName();
            ids.put(name, experiment.getId());
            boolean on = targeted && requestedIds.contains(experiment.getId());
            flags.put(name, on);
            ExperimentVariant variant = experiment.getVariant();
            if (on) {
                active.add(experiment.getId());
                selected.put(name, variant);
            } else {
                // An experiment that is off keeps its variant's name, type and value but is marked
                // as the default.
                defaults.put(name, new ExperimentVariant(variant.getName(), variant.getType(), variant.getValue(), true));
            }
        }
        // Keeps only the participations whose id is among this metadata's experiment ids.
        stats.getParticipations().retainAll(ids.values());
        // setFlags clears the map first, so experiments missing from this metadata lose their
        // flag.
        featureFlags.setFlags(flags);
        activeIds = active;
        snapshot = new ExperimentSnapshot(ids, selected, defaults, config.getBundles(), current);
    }

    /** Downloads the metadata on the worker and applies it when it changed. */
    void fetchMetadata() {
        worker.execute(() -> {
            String server = configuration.serverUrl;
            if (server == null) {
                Logger.warn(tag, "No server to fetch metadata from");
                return;
            }
            try {
                // userId is read when the request runs, so a setUserId made earlier takes effect;
                // a null value is sent as an empty parameter.
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/metadata?appKey=" + encode(apiKey)
                        + "&userId=" + encode(userId)).openConnection();
                int code = connection.getResponseCode();
                // Any status but 200 ends the fetch with a warning and leaves the current metadata
                // in place.
                if (code != HttpURLConnection.HTTP_OK) {
                    Logger.warn(tag, "Metadata request answered " + code);
                    return;
                }
                String document = new String(CodecUtils.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
                // An unchanged document skips parsing and preprocessing; lastDocument is set
                // before parsing, so a document that fails to parse is not tried again until its
                // text changes.
                if (!document.equals(lastDocument)) {
                    lastDocument = document;
                    JSONObject json = new JSONObject(document);
                    // the document also says which SDK versions safe mode disables
                    StateFileStore safeMode = Apptimize.safeMode;
                    if (safeMode != null) {
                        safeMode.mergeFromJson(json);
                    }
                    applyConfig(ExperimentConfig.fromJson(json, configuration));
                }
            } catch (Exception e) {
                // Network, parse and apply errors all end here, leaving the previous state as it
                // was.
                Logger.warn(tag, "Metadata cannot be read", e);
            }
        });
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Runs the preprocessors over the metadata, then makes it the current state's and works the experiments out again. */
    void applyConfig(ExperimentConfig config) {
        new PreprocessorRunner(preprocessors, () -> {
            ExperimentState old = state;
            state = old == null ? new ExperimentState(config, Collections.emptySet(), null, null) : old.withConfig(config);
            // Saved before the callback runs, so the stored state already holds the metadata the
            // refresh will use.
            stateStore.save(state);
            // Read once into a local, so a concurrent setRefreshCallback cannot change it between
            // the null check and the call.
            Runnable callback = refreshCallback;
            if (callback != null) {
                callback.run();
            }
        }, config).run();
    }

    /** A goal of a visual experiment counts when its action conditions hold for the user, or when all count. */
    void trackEvent(ExperimentConfig config, String groupId, String eventName, boolean includeAll, ReportStats stats,
                    Set<Long> ids, EvaluationContext context) {
        // With includeAll false, every action condition must match, and an empty list counts as a
        // match. The counter's name joins groupId and eventName with nothing between: group "g1"
        // and event "tap" give "g1tap".
        if (includeAll || Condition.filterNotMatching(config.getActionConditions(), context).isEmpty()) {
            controller.trackIncrementSilently(groupId + eventName);
        }
    }

    void trackEventNow(ExperimentConfig config, String groupId, String eventName, ReportStats stats, Set<Long> ids,
                       EvaluationContext context) {
        trackEvent(config, groupId, eventName, false, stats, ids, context);
    }

    static Runnable wrapCallback(ConfigBase config, LinkedNode next, Runnable completion) {
        // Wraps completion in the same runner type applyConfig starts at the chain's head, here
        // over the rest of the chain, next.
        return new PreprocessorRunner(next, completion, config);
    }
}
