package com.apptimize;

/** A visit that looks for one result in a configuration. */
class ResultTask {
    private final Key visitor;

    ResultTask(Key visitor) {
        this.visitor = visitor;
    }

    boolean runOn(ConfigNode node) {
        return node.acceptVisitor(visitor);
    }
}
