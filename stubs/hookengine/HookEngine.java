/*
 * Stand-in for the native method-hooking engine that ReflectionHook calls through its target class: it keeps each
 * hook it is given and lets a hooked call reach the SDK's entry for hooked calls; it does not patch the runtime, so
 * a hooked call reaches the SDK only when made through call(...).
 */
package hookengine;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HookEngine {
    /** The hooks given, each {declaring class, method index, method, hook index}. */
    public static final List<Object[]> hooks = new CopyOnWriteArrayList<>();
    private static volatile Method entry;

    private HookEngine() {
    }

    /** Takes the SDK's entry class (by its runtime name) and where its code comes from; true when the entry is found. */
    public static boolean init(String classKey, String source) {
        try {
            Class<?>[] slots = new Class<?>[10];
            Arrays.fill(slots, Object.class);
            entry = Class.forName(classKey.replace('/', '.')).getDeclaredMethod("probe", slots);
            entry.setAccessible(true);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static void hook(Class<?> declaringClass, int methodIndex, Object method, int hookIndex) {
        hooks.add(new Object[] {declaringClass, methodIndex, method, hookIndex});
    }

    /** A call of the method as the app makes it: a hooked one goes to the SDK's entry with its hook index. */
    public static Object call(Method method, Object instance, Object argument) throws ReflectiveOperationException {
        for (Object[] hook : hooks) {
            if (hook[2].equals(method)) {
                return entry.invoke(null, hook[3], method, instance, argument, null, null, null, null, null, null);
            }
        }
        return method.invoke(instance, argument);
    }
}
