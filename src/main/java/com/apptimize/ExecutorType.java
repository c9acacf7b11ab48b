package com.apptimize;

/** How BackgroundExecutor runs a task. */
enum ExecutorType {
    /** on the calling thread, its failure logged */
    DEFAULT
}
