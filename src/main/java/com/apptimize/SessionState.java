package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's session in this process, as the debug log numbers its lines: each new state takes the next number. */
final class SessionState {
    private static final AtomicInteger count = new AtomicInteger();
    private final int sessionNumber = count.incrementAndGet();

    int getSessionNumber() {
        return sessionNumber;
    }
}
