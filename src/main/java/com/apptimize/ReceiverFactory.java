package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Builds the registrar that delivers values sent under a name to a method of the owner. */
class ReceiverFactory {
    /** the receivers of the main process, by name */
    static final Map<String, PushRegistrar> receivers = new ConcurrentHashMap<>();
    private final Object owner;
    private String name;
    private Method method;

    ReceiverFactory(Object owner) {
        this.owner = owner;
    }

    ReceiverFactory withMethod(String name, Method method) {
        this.name = name;
        this.method = method;
        return this;
    }

    /** In the main process the owner receives what is sent under the name. */
    PushRegistrar build(SdkState state) {
        PushRegistrar registrar = new PushRegistrar(owner, method);
        if (state.isMainProcess()) {
            receivers.put(name, registrar);
        }
        return registrar;
    }
}
