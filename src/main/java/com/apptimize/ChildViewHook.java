/*
 * Hooks a ViewGroup child method. The hook runs the real method on the group with its one
 * argument. If the group has a target, it then posts that target's pause to the tracker and
 * returns the method's result.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** The hook on a ViewGroup's child methods: the method runs, then the group's tracker finds its children again. */
final class ChildViewHook implements MethodInvoker {
    private final ViewGroupHooks hooks;

    ChildViewHook(ViewGroupHooks hooks, Void unused) {
        this.hooks = hooks;
    }

    @Override
    public Object invoke(Method method, Object instance, Object argument) {
        Object result;
        try {
            result = method.invoke(instance, argument);
        } catch (InvocationTargetException e) {
            // The method's own runtime exception is thrown again as it is, so the app sees what it
            // threw; a checked cause is wrapped as unchecked.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ViewTarget target = hooks.host.getTarget((View) instance);
        if (target != null) {
            hooks.tracker.post(target::pause);
        }
        return result;
    }
}
