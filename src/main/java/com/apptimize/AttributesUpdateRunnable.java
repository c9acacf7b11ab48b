/*
 * Defers the end of an experiment refresh: when run, it passes the modified-attributes flag and
 * the report stats to the controller's finishRefresh, then runs the completion callback.
 */
package com.apptimize;

class AttributesUpdateRunnable implements Runnable
{
    final boolean needAttributesUpdateEntry;
    final ReportStats stats;
    final Runnable completionCallback;
    final ExperimentController owner;

    AttributesUpdateRunnable( ExperimentController experimentController, boolean userAttributesModified, ReportStats stats, Runnable runnable )
    {
        owner = experimentController;
        needAttributesUpdateEntry = userAttributesModified;
        this.stats = stats;
        completionCallback = runnable;
    }

    public void run()
    {
        owner.finishRefresh( needAttributesUpdateEntry, stats );
        // Runs only if finishRefresh returns normally.
        completionCallback.run();
    }
}
