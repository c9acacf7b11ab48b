package com.apptimize;

/**
 * A code-block test of the app: baseline() is the original code, and each variant is a public method
 * without parameters, named for it.
 */
public interface ApptimizeTest {
    void baseline();
}
