package com.apptimize;

/** A part of the SDK that stored values are saved for; it hears when they are. */
interface RequestHandler {
    default void onValuesSaved() {
    }

    default long getSize() {
        return 0;
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }
}
