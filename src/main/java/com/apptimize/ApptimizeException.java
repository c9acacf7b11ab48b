package com.apptimize;

/** A misuse of the SDK, such as a property it does not know. */
public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }
}
