/*
 * A target that can be bound to a parent at an index, wired to reflective property methods, and
 * driven through start, stop, pause, resume, clear and reset.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewTarget extends Target {
    void bindTarget(Target parent, Integer index);

    <S, T, V> void bindMethod(PropertyMethod<S, T, V> propertyMethod, Method method);

    void pause();

    void resume();

    void start();

    void stop();

    void clear();

    void reset();
}
