/*
 * Reacts to an activity event for one page and root view by uploading that page's bindings through
 * the owner's controller and attaching layout listeners. When the owner is enabled for the
 * activity, it uses the per-activity page state.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityCallback implements ActivityLifecycleCallback
{
    final PageRef page;
    final View root;
    final ViewEventManager owner;

    ActivityCallback( ViewEventManager viewEventManager, PageRef pageRef, View view )
    {
        owner = viewEventManager;
        page = pageRef;
        root = view;
    }

    public void onActivity( Activity activity )
    {
        if ( owner.isEnabledFor( activity ) )
        {
            owner.controller.uploadRecords( owner.getPageState( activity, page, root ).getBindings() );
            owner.attachLayoutListeners( owner.getPageState( activity, page, root ), root );
            if ( !ActivityTracker2.flag )
            {
                return;
            }
        }

        // Reached when the owner is not enabled for the activity, or after the block above when
        // ActivityTracker2.flag is true.
        owner.controller.uploadRecords( owner.getPageBindings( activity, page ) );
        owner.attachLayoutListeners( null, root );
    }
}
