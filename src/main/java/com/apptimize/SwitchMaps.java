/*
 * Maps Mode and Kind enum ordinals to small case numbers, with 0 for any constant not assigned.
 * Each assignment catches NoSuchFieldError, so a constant missing at run time leaves its slot at 0
 * instead of failing class initialization.
 */
package com.apptimize;

class SwitchMaps {
    /**
     * Indexed by ordinal; for example, the slot at Mode.DELTA.ordinal() holds 2.
     */
    static final int[] modeSwitchMap = new int[Mode.values().length];
    static final int[] kindSwitchMap;

    static {
        try {
            modeSwitchMap[Mode.ECHO.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            modeSwitchMap[Mode.DELTA.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            modeSwitchMap[Mode.CHARLIE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            modeSwitchMap[Mode.ALPHA.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Sized by Kind.values().length; only ALPHA, CHARLIE and DELTA get nonzero codes.
        kindSwitchMap = new int[Kind.values().length];

        try {
            kindSwitchMap[Kind.ALPHA.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            kindSwitchMap[Kind.CHARLIE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            kindSwitchMap[Kind.DELTA.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }

}
