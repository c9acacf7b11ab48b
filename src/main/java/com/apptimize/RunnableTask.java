package com.apptimize;

/** Starts a thread that runs the task in turn with the SDK's other work. */
class RunnableTask implements Runnable {
    final Runnable task;

    RunnableTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        MainThreadRunner.instance.startThread(task);
    }
}
