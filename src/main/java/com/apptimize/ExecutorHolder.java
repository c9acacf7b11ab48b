package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared executors. */
final class ExecutorHolder {
    /** for work that leaves the caller's thread: downloads, uploads, checks */
    static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /** for telling listeners */
    static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();

    private ExecutorHolder() {
    }
}
