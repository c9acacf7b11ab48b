package com.apptimize;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/** What the hooking engine is told of classes and methods. */
final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** The class's name as the runtime writes it: com/example/Name. */
    static String getClassKey(Class<?> type) {
        return type.getName().replace('.', '/');
    }

    /** Where the class's code comes from, or null when its loader does not tell. */
    static String getClassSource(Class<?> type) {
        URL url = type.getResource(type.getSimpleName() + ".class");
        return url == null ? null : url.toString();
    }

    /** The method's index in the runtime's method table, read from the method's int field of that name; -1 when it cannot be read. */
    static int getMethodIndex(Method method, String field) {
        try {
            Field index = Executable.class.getDeclaredField(field);
            index.setAccessible(true);
            return index.getInt(method);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}
