package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers the events of a configuration walk to its listeners. */
class EventBus {
    final List<EventListener<?, ?>> listeners = new CopyOnWriteArrayList<>();
    /** for the nodes that hold others */
    final Event actionEvents = new ActionEventDispatcher(this);
    /** for the leaves */
    final Event propertyEvents = new PropertyEventDispatcher(this);

    EventBus(EventListener<?, ?> listener) {
        listeners.add(listener);
    }

    EventBus() {
    }

    void subscribe(EventListener<?, ?> listener) {
        listeners.add(listener);
    }
}
