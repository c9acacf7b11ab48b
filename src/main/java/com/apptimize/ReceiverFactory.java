package com.apptimize;

import java.lang.reflect.InvocationTargetException;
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

    /** Hands the value to the receiver registered under the name, if there is one. */
    static void deliver(String name, Object value) {
        PushRegistrar receiver = name == null ? null : receivers.get(name);
        if (receiver == null) {
            Logger.warn(ExperimentStore.tag, "No receiver for " + name);
            return;
        }
        try {
            receiver.method.setAccessible(true);
            receiver.method.invoke(receiver.owner, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logger.error(ExperimentStore.tag, "Receiver of " + name + " failed", e);
        }
    }
}
