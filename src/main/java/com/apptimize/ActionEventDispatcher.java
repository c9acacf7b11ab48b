/*
 * Hands a dispatched config node to each event bus listener's action-event handler, in the order
 * the bus's listener collection iterates.
 */
package com.apptimize;

import java.util.Iterator;

class ActionEventDispatcher extends Event {
    final EventBus eventBus;

    ActionEventDispatcher(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void dispatch(ConfigNode node) {
        // The flag is read once before the loop. When it is nonzero, the method returns after the
        // first listener has been called.
        int flag = EventListener.controlFlag;
        for (Iterator iterator = this.eventBus.listeners.iterator(); iterator.hasNext();) {
            EventListener eventListener = (EventListener) iterator.next();
            eventListener.onActionEvent(node);
            if (flag != 0) {
                return;
            }
        }
    }
}
