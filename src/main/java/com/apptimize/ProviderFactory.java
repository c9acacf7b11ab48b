package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The visual changes at one place of the app's screens: the property values, requests and nodes of the place
 * itself, and the changes of the places below it, each under the binding that names it.
 */
final class ProviderFactory {
    final Map<String, Object> values = new HashMap<>();
    final List<BaseRequest> requests = new ArrayList<>();
    final List<Node> nodes = new ArrayList<>();
    private final Map<BindingList, ProviderFactory> below = new HashMap<>();
    private final Integer revision;
    private int lastId;

    ProviderFactory(Integer revision) {
        this.revision = revision;
    }

    static ProviderFactory empty() {
        return new ProviderFactory(null);
    }

    /** The changes of the place below this one that the binding names, made empty ones when there are none. */
    ProviderFactory at(BindingList place) {
        return below.computeIfAbsent(place, key -> new ProviderFactory(revision));
    }

    /** The changes of the place below that the binding names; the place's values go into the context. */
    ProviderFactory resolve(BindingList place, PropertyContext context) {
        ProviderFactory found = below.get(place);
        if (found == null) {
            found = new ProviderFactory(revision);
        }
        context.setValues(found.values);
        return found;
    }

    boolean isEmpty() {
        return values.isEmpty() && requests.isEmpty() && nodes.isEmpty() && below.isEmpty();
    }

    List<BaseRequest> getRequests() {
        return requests;
    }

    List<Node> getNodes() {
        return nodes;
    }

    /** The revision of the experiment configuration the changes come from, or null. */
    Integer getRevision() {
        return revision;
    }

    /** A holder of styles, with none yet. */
    static ProviderFactory create() {
        return new ProviderFactory(null);
    }

    /** The id of a new style load. */
    Integer getNextId() {
        return ++lastId;
    }

    /** The id of the latest style load. */
    Integer getVersion() {
        return lastId;
    }

    /** The experiments of the bundles become the requests, and the values under their names. */
    void setStyles(List<ExperimentBundle> styles) {
        values.clear();
        requests.clear();
        for (Experiment experiment : ExperimentBundle.collectExperiments(styles)) {
            requests.add(experiment);
            values.put(experiment.getName(), experiment.getValue());
        }
    }

    /** A state with this one at the place below. */
    ProviderFactory under(BindingList place) {
        ProviderFactory state = new ProviderFactory(revision);
        state.below.put(place, this);
        return state;
    }
}
