package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class MapUtil {
    /** The image loader of the app's context, for the SDK's parts that show images. */
    static volatile ContextProvider contextProvider;

    private MapUtil() {
    }

    /** Copies the entries whose keys are of the given type. */
    static <K> Map<K, Object> typedCopy(Map<?, ?> map, Class<K> keyType) {
        Map<K, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (keyType.isInstance(entry.getKey())) {
                copy.put(keyType.cast(entry.getKey()), entry.getValue());
            }
        }
        return copy;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The key safe mode keeps its lists under: this SDK's version. */
    static String currentKey() {
        return VariantFactory.versionName;
    }

    static void setContextProvider(ContextProvider provider) {
        contextProvider = provider;
    }

    /** A failure as an error report gives it: the exception, and what caused it. */
    static String describe(Throwable thrown) {
        return thrown.getCause() == null ? String.valueOf(thrown) : thrown + " caused by " + thrown.getCause();
    }
}
