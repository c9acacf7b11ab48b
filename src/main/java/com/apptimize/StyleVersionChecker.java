package com.apptimize;

final class StyleVersionChecker {
    private StyleVersionChecker() {
    }

    /** Null-safe equality. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** A style load applies unless a later one was started. */
    static boolean shouldApply(Integer latest, Integer version) {
        return version != null && (latest == null || version >= latest);
    }
}
