package com.apptimize;

/** The kinds of events the app tracks. */
enum EventType {
    /** a signing certificate seen on a debug build */
    CERTIFICATE("certificate"),
    e("e"),
    h("h"),
    j("j"),
    /** a metric value */
    l("metric"),
    m("m");

    private final String key;

    EventType(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    /** What the names of this type's metrics start with. */
    String getV3Prefix() {
        return key + ".";
    }
}
