package com.apptimize;

import java.lang.reflect.InvocationTargetException;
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
        PushRegistrar receiver = ReceiverFactory.receivers.get(name);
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
