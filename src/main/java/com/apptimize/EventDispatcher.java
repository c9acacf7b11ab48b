package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Where the app's page events go: to its listeners. */
final class EventDispatcher {
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<>();

    EventDispatcher(ActivityTracker2 tracker, CacheConfig context) {
    }

    void addListener(ViewListener listener) {
        listeners.add(listener);
    }
}
