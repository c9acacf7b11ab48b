/*
 * Wraps a runnable so that each run first records the current wall-clock time in the owner's
 * lastTime under the owner's lock, then runs the wrapped task after that lock is released.
 */
package com.apptimize;

class TimestampedRunnable implements Runnable
{
    final Runnable runnable;
    final TimedRunner owner;

    TimestampedRunnable( TimedRunner timedRunner, Runnable runnable )
    {
        owner = timedRunner;
        this.runnable = runnable;
    }

    public void run()
    {
        synchronized ( owner )
        {
            owner.lastTime = System.currentTimeMillis();
        }

        runnable.run();
    }
}
