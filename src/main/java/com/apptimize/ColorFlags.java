package com.apptimize;

/** A guard flag of ColorStateListConverter; only written behind a guard that is never set. */
final class ColorFlags {
    static boolean toggleValue;

    private ColorFlags() {
    }
}
