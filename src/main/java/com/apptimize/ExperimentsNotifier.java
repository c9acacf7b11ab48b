/*
 * Notifies the controller's processed-experiment listeners by calling onExperimentsProcessed on
 * each in iteration order, on whatever thread runs this task.
 */
package com.apptimize;

import java.util.Iterator;

class ExperimentsNotifier implements Runnable
{
    final SyncTask owner;

    ExperimentsNotifier( SyncTask syncTask )
    {
        owner = syncTask;
    }

    public void run()
    {
        int mode = ConfigFlags.mode;
        Iterator iterator = owner.controller.processedListeners.iterator();

        while ( iterator.hasNext() )
        {
            Apptimize.OnExperimentsProcessedListener listener = ( Apptimize.OnExperimentsProcessedListener ) iterator.next();
            listener.onExperimentsProcessed();
            // With ConfigFlags.mode at 0 every listener is called.
            if ( mode != 0 )
            {
                break;
            }
        }

    }
}
