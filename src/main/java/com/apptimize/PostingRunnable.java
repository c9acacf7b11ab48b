/*
 * When run, submits a ForwardRunnable wrapping this object to the background executor under the
 * main-thread runner's log tag, so the work moves off the current thread instead of running here.
 */
package com.apptimize;

class PostingRunnable implements Runnable
{
    final Runnable runnable;
    final MainThreadRunner owner;

    PostingRunnable( MainThreadRunner mainThreadRunner, Runnable runnable )
    {
        owner = mainThreadRunner;
        this.runnable = runnable;
    }

    public void run()
    {
        BackgroundExecutor.execute( MainThreadRunner.logTag, new ForwardRunnable( this ) );
    }
}
