package com.apptimize;

/** A drawable could not be drawn as a bitmap. */
class DrawableLoadException extends RuntimeException {
    DrawableLoadException(String message) {
        super(message);
    }
}
