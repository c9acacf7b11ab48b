package com.apptimize;

/** Judges each node of type T that a walk delivers; the value is the judgement of the last one. */
abstract class EventListener<T, R> {
    // guard read by the dispatchers; never set
    static int controlFlag;
    private final Class<T> type;
    private R value;

    EventListener(Class<T> type, R initialValue) {
        this.type = type;
        this.value = initialValue;
    }

    protected abstract R matches(T node);

    R getValue() {
        return value;
    }

    void onActionEvent(ConfigNode node) {
        onPropertyEvent(node);
    }

    void onPropertyEvent(ConfigNode node) {
        if (type.isInstance(node)) {
            value = matches(type.cast(node));
        }
    }
}
