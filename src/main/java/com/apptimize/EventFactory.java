package com.apptimize;

/** Makes the record that names the identity a session turns to. */
final class EventFactory {
    private EventFactory() {
    }

    static FluentBase<FluentChain> newIdentityEvent() {
        return new FluentChain(Environment.IDENTITY);
    }
}
