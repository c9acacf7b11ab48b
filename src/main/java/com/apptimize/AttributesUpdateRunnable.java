package com.apptimize;

class AttributesUpdateRunnable implements Runnable
{
    final boolean needAttributesUpdateEntry;
    final ReportStats resultsV3;
    final Runnable completionCallback;
    final ExperimentController owner;

    AttributesUpdateRunnable( ExperimentController experimentController, boolean z, ReportStats g, Runnable runnable )
    {
        owner = experimentController;
        needAttributesUpdateEntry = z;
        resultsV3 = g;
        completionCallback = runnable;
    }

    public void run()
    {
        owner.finishRefresh( needAttributesUpdateEntry, resultsV3 );
        completionCallback.run();
    }
}
