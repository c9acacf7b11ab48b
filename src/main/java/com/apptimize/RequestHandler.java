package com.apptimize;

/** A part of the SDK that stored values are saved for; it hears when they are. */
interface RequestHandler {
    default void onValuesSaved() {
    }
}
