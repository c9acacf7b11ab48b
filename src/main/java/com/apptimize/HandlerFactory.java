package com.apptimize;

import java.lang.reflect.Method;

/** Builds a NetworkHandler: ReceiverFactory's registrar, whose method runs on the main thread. */
final class HandlerFactory {
    private final ReceiverFactory receiver;

    HandlerFactory(Object owner) {
        receiver = new ReceiverFactory(owner);
    }

    HandlerFactory withMethod(String name, Method method) {
        receiver.withMethod(name, method);
        return this;
    }

    NetworkHandler build(SdkState state) {
        return new NetworkHandler(receiver.build(state));
    }
}
