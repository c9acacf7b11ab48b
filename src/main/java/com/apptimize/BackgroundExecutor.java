package com.apptimize;

/**
 * Runs SDK work on the calling thread, so that a failure in it is logged under the caller's tag
 * instead of reaching the host app.
 */
final class BackgroundExecutor {
    // guard read by other classes; never set
    static int controlFlag;

    private BackgroundExecutor() {
    }

    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable thrown) {
            Logger.error(tag, "Task failed", thrown);
        }
    }

    static void execute(ExecutorType type, Runnable task, String tag) {
        execute(tag, task);
    }
}
