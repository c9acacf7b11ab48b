package com.apptimize;

/** A value could not be turned into JSON or back. */
class ConversionException extends RuntimeException {
    ConversionException(String message) {
        super(message);
    }
}
