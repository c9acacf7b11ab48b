package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The method-hook agent: the hooker, once one is available, and the hook registered for each hooked method, by index. */
final class AgentState {
    private static MethodHooker hooker;
    private static final List<MethodInvoker> hooks = new ArrayList<>();
    private static final Map<Method, Integer> indexes = new HashMap<>();

    private AgentState() {
    }

    /** Takes the hooker, if its engine is available. */
    static synchronized void install(MethodHooker candidate) {
        if (candidate.checkAvailable(true)) {
            hooker = candidate;
        }
    }

    static synchronized boolean canRun() {
        return hooker != null && hooker.isEnabled();
    }

    /** Hooks the method to the hook, unless it is hooked already or no hooker runs. */
    static synchronized void registerIfAbsent(Method method, MethodInvoker hook) {
        if (!canRun() || indexes.containsKey(method)) {
            return;
        }
        indexes.put(method, hooks.size());
        hooks.add(hook);
        hooker.hook(method, hooks.size() - 1, true);
    }

    /** A hooked call as the engine hands it over: it goes to the hook registered under the index. */
    static Object dispatch(int index, Method method, Object instance, Object argument) {
        MethodInvoker hook;
        synchronized (AgentState.class) {
            hook = hooks.get(index);
        }
        return hook.invoke(method, instance, argument);
    }
}
