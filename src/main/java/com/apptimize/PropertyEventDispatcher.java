/*
 * Hands a dispatched config node to each event bus listener's property-event handler, in the
 * listener collection's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class PropertyEventDispatcher extends Event {
    final EventBus eventBus;

    PropertyEventDispatcher(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void dispatch(ConfigNode node) {
        // Read once before the loop. When it is nonzero, only the first listener is called before
        // the method returns.
        int flag = EventListener.controlFlag;
        for (Iterator iterator = this.eventBus.listeners.iterator(); iterator.hasNext();) {
            EventListener eventListener = (EventListener) iterator.next();
            eventListener.onPropertyEvent(node);
            if (flag != 0) {
                return;
            }
        }
    }
}
