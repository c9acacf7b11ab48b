package com.apptimize;

/** Null-safe object helpers. */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equality that takes two nulls as equal. */
    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
