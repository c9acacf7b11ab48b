/*
 * When run, hands an id update to the main-thread runner by wrapping itself in an
 * IdUpdateRunnable.
 */
package com.apptimize;

final class ExperimentIdRunnable implements Runnable
{
    final String id;

    ExperimentIdRunnable( String id )
    {
        this.id = id;
    }

    public void run()
    {
        MainThreadRunner.execute( new IdUpdateRunnable( this ) );
    }
}
