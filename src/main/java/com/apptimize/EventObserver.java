package com.apptimize;

import java.util.Map;

/** Hears each experiment the user takes part in and each event the app tracks. */
interface EventObserver {
    void onParticipation(long experimentId);

    void onEvent(String name, EventType type, Map<String, Object> properties);
}
