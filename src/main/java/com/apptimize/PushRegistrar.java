package com.apptimize;

import java.lang.reflect.Method;

/** Sends a value to the method registered under a name in the SDK's main process. */
class PushRegistrar {
    final Object owner;
    final Method method;

    PushRegistrar(Object owner, Method method) {
        this.owner = owner;
        this.method = method;
    }

    void send(String name, Object value) {
        ReceiverFactory.deliver(name, value);
    }
}
