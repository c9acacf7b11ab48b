package com.apptimize;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

/** Experiment configurations for tests: fromJson cannot make one with the hidden keys, so they come from the private constructor. */
final class Configs {
    /** A bundle of experiments 1 and 2, each read from "" as its id, name and cycle. */
    static final String BUNDLE = "{\"\":[{\"\":1},{\"\":2}]}";

    private Configs() {
    }

    static ExperimentConfig config(List<Object> bindings, List<Object> filters) throws Exception {
        Constructor<ExperimentConfig> constructor = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, TargetingConfig.class, ActionConfig.class, List.class, List.class, List.class, List.class);
        constructor.setAccessible(true);
        JSONObject empty = new JSONObject();
        return constructor.newInstance(4, "name", 3, List.of("t"), List.of("k"), TargetingConfig.parse(empty, null),
                ActionConfig.parse(empty, null), bindings, filters, List.of(HookConfig.parse(empty, null)), List.of());
    }

    /** A configuration with one filter holding BUNDLE. */
    static ExperimentConfig withExperiments() throws Exception {
        return config(List.of(), List.of(FilterConfig.parse(new JSONObject("{\"\":[" + BUNDLE + "]}"), null)));
    }
}
