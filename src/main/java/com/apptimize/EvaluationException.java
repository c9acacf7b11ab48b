package com.apptimize;

/** A configuration or condition that cannot be evaluated. */
class EvaluationException extends RuntimeException {
    EvaluationException(String message) {
        super(message);
    }
}
