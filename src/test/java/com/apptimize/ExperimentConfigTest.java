/*
 * Tests that read experiment configuration from JSON under Robolectric, then walk it, write it
 * back and dispatch it as events. Each test builds its input from small JSON literals or from
 * Configs.BUNDLE and Configs.config, then checks the resulting objects, id lists and event order.
 * Fields are read and written under the key "", so several assertions expect collapsed results,
 * such as a single remaining JSON entry or one bundle array that holds both events and
 * experiments.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperimentConfigTest {
    /**
     * Maps experiments to their ids in list order and keeps duplicates, so assertions can compare
     * plain Long lists; an empty input gives an empty list.
     */
    private static List<Long> ids(List<Experiment> experiments) {
        List<Long> ids = new ArrayList<>();
        for (Experiment experiment : experiments) {
            ids.add(experiment.getId());
        }
        return ids;
    }

    @Test
    public void noDocumentReadsWithTheHiddenKeys() throws Exception {
        // Covers an empty object, a number and a numeric string under "". fail is reached only
        // when fromJson returns, so reaching it means a document was accepted.
        for (String document : new String[] {"{}", "{\"\":4}", "{\"\":\"4\"}"}) {
            try {
                ExperimentConfig.fromJson(new JSONObject(document), new CacheConfig());
                fail("read " + document);
            } catch (JSONException expected) {
                // every field is read from "": the variant id passes as 4, the key list is then not an array
            }
        }
        // The value 5 must fail as an EvaluationException, a different failure from the
        // JSONException of the three documents above.
        try {
            ExperimentConfig.fromJson(new JSONObject("{\"\":5}"), new CacheConfig());
            fail("read an unknown variant");
        } catch (EvaluationException expected) {
        }
    }

    @Test
    public void walksTheConfiguration() throws Exception {
        // One binding and one filter whose only entry is Configs.BUNDLE; the filter list later
        // yields that bundle's experiments 1 and 2.
        BindingConfig binding = BindingConfig.parse(new JSONObject("{\"a\":1}"), null);
        FilterConfig filter = FilterConfig.parse(new JSONObject("{\"\":[" + Configs.BUNDLE + "]}"), null);
        ExperimentConfig config = Configs.config(List.of(binding), List.of(filter));

        assertEquals(1, config.getBundles().size());
        assertEquals(Arrays.asList(1L, 2L), ids(config.getFilterList()));
        assertEquals(List.of(binding), config.getBindingList());
        // findById returns the matching experiment, and null for an id that no experiment has,
        // here 9.
        assertEquals(2L, config.findById(2).getId());
        assertNull(config.findById(9));
        // getAllConfigs is expected in the order bindings, filters, hooks, and acceptVisitor must
        // report true when the visitor accepts the config itself.
        assertEquals(Arrays.asList(binding, filter, config.getHooks().get(0)), config.getAllConfigs());
        assertTrue(config.acceptVisitor(visited -> visited == config));

        // every field is written under "": the last one written, the hooks, is what remains
        JSONObject json = config.toJson();
        assertEquals(1, json.length());
        assertEquals("[{}]", json.getJSONArray("").toString());

        // each node before its children; nodes with children come as action events, leaves as property events
        List<String> order = new ArrayList<>();
        // matches records each node's class name and returns the result of ArrayList.add, which is
        // true. The action override records "action" before delegating, so each action event shows
        // up just ahead of its node's name.
        config.run(new EventBus(new EventListener<ConfigNode, Boolean>(ConfigNode.class, false) {
            @Override
            protected Boolean matches(ConfigNode node) {
                return order.add(node.getClass().getSimpleName());
            }

            @Override
            void onActionEvent(ConfigNode node) {
                order.add("action");
                super.onActionEvent(node);
            }
        }));
        // Expected trace: the config as an action, the binding as a leaf, the filter as an action
        // followed by its two experiments, then the hook.
        assertEquals(Arrays.asList("action", "ExperimentConfig", "BindingConfig", "action", "FilterConfig",
                "Experiment", "Experiment", "HookConfig"), order);
    }

    @Test
    public void bundlesReadAndWriteJson() throws Exception {
        // Configs.BUNDLE yields experiments 1 and 2 in that order.
        ExperimentBundle bundle = ExperimentBundle.fromJson(new JSONObject(Configs.BUNDLE));
        assertEquals(Arrays.asList(1L, 2L), ids(bundle.experiments));
        // events are read from the same hidden key as the experiments
        assertEquals(2, bundle.events.size());
        // writing puts the events under "" and adds each experiment to that array
        assertEquals(4, bundle.toJson().getJSONArray("").length());

        // Two copies of the same bundle: collectExperiments concatenates them in bundle order
        // without removing duplicate ids, and toJsonArray writes one element per bundle.
        List<ExperimentBundle> bundles = ExperimentBundle.fromJsonArray(new JSONArray("[" + Configs.BUNDLE + "," + Configs.BUNDLE + "]"));
        assertEquals(Arrays.asList(1L, 2L, 1L, 2L), ids(ExperimentBundle.collectExperiments(bundles)));
        assertEquals(2, ExperimentBundle.toJsonArray(bundles).length());
        // Empty input gives an empty experiment list and an empty JSON array rather than an error.
        assertTrue(ExperimentBundle.collectExperiments(Collections.emptyList()).isEmpty());
        assertEquals(0, ExperimentBundle.toJsonArray(Collections.emptyList()).length());
    }

    @Test
    public void eventsReachTheBusListenersAndKeys() throws Exception {
        ExperimentConfig config = Configs.config(List.of(), List.of());
        List<ExperimentConfig> visits = new ArrayList<>();
        // Both handlers receive the dispatched config, so it is recorded twice.
        new PairedEvent(visits::add, visits::add).dispatch(config);
        assertEquals(Arrays.asList(config, config), visits);

        List<Experiment> experiments = ExperimentParser.parseAll(new JSONObject(Configs.BUNDLE));
        // The filter holds only id 2. A property event for experiment 2, the second one parsed,
        // makes it pass, and a later action event for experiment 1 leaves it not passing.
        IdSetFilter filter = new IdSetFilter(Set.of(2L));
        EventBus bus = new EventBus(filter);
        bus.propertyEvents.dispatch(experiments.get(1));
        assertTrue(filter.passes());
        bus.actionEvents.dispatch(experiments.get(0));
        assertFalse(filter.passes());

        // An empty id set reports no ids and does not pass even for experiment 2; the bus keeps
        // this exact filter object as its first listener.
        IdSetFilter none = new IdSetFilter(Collections.emptySet());
        assertFalse(none.hasIds());
        new EventBus(none).propertyEvents.dispatch(experiments.get(1));
        assertFalse(none.passes());
        assertSame(none, new EventBus(none).listeners.get(0));
    }
}
