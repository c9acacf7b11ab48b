package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityCallback implements ActivityLifecycleCallback
{
    final PageRef popup;
    final View root;
    final ViewEventManager owner;

    ActivityCallback( ViewEventManager viewEventManager, PageRef p, View view )
    {
        owner = viewEventManager;
        popup = p;
        root = view;
    }

    public void onActivity( Activity activity )
    {
        if ( owner.isEnabledFor( activity ) )
        {
            owner.listenerStore.uploadRecords( owner.getPageState( activity, popup, root ).getBindings() );
            owner.attachLayoutListeners( owner.getPageState( activity, popup, root ), root );
            if ( !ActivityTracker2.flag )
            {
                return;
            }
        }

        owner.listenerStore.uploadRecords( owner.getPageBindings( activity, popup ) );
        owner.attachLayoutListeners( null, root );
    }
}
