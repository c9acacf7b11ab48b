package com.apptimize;

final class StyleVersionChecker {
    private StyleVersionChecker() {
    }

    /** Null-safe equality. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
