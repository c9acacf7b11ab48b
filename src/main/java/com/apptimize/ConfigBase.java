package com.apptimize;

import java.util.List;

/** The root of an experiment configuration's tree, with the walks over it. */
abstract class ConfigBase implements ConfigNode, Config {

    abstract List<ExperimentBundle> getBundles();

    /** Walks the tree depth first, each node before its children, delivering each to the bus. */
    void run(EventBus bus) {
        walk(this, bus);
    }

    private static void walk(ConfigNode node, EventBus bus) {
        List<ConfigNode> children = node.getAllConfigs();
        (children.isEmpty() ? bus.propertyEvents : bus.actionEvents).dispatch(node);
        for (ConfigNode child : children) {
            walk(child, bus);
        }
    }

    /** Runs the task on the nodes in walk order until it finds its result. */
    void run(ResultTask task) {
        find(this, task);
    }

    private static boolean find(ConfigNode node, ResultTask task) {
        if (task.runOn(node)) {
            return true;
        }
        for (ConfigNode child : node.getAllConfigs()) {
            if (find(child, task)) {
                return true;
            }
        }
        return false;
    }
}
