package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The controllers that the method hooks report to. */
class HookRegistry {
    final List<HookCallback> callbacks = new CopyOnWriteArrayList<>();

    void register(HookCallback callback) {
        callbacks.add(callback);
    }
}
