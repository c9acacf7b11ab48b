package com.apptimize;

/** An event a visual state binds to a view, recorded when its tracker resumes or resets with the node's type; a paused node records nothing. */
final class Node {
    private final String type;
    private final Object event;
    private volatile boolean paused;

    Node(String type, Object event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    Object getEvent() {
        return paused ? null : event;
    }

    void pause() {
        paused = true;
    }
}
