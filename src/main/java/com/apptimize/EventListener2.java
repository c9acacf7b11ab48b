/*
 * Declares a listener that receives EventData and reports readiness through isReady.
 */
package com.apptimize;

public interface EventListener2 {
    void onEvent(EventData eventData);

    boolean isReady();
}
