package com.apptimize;

class AttributesUpdateRunnable implements Runnable
{
    final boolean needAttributesUpdateEntry;
    final ReportStats resultsV3;
    final Runnable completionCallback;
    final ExperimentController owner;

    AttributesUpdateRunnable( ExperimentController experimentController, boolean userAttributesModified, ReportStats stats, Runnable runnable )
    {
        owner = experimentController;
        needAttributesUpdateEntry = userAttributesModified;
        resultsV3 = stats;
        completionCallback = runnable;
    }

    public void run()
    {
        owner.finishRefresh( needAttributesUpdateEntry, resultsV3 );
        completionCallback.run();
    }
}
