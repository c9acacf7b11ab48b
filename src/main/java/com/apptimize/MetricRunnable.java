/*
 * Carries a metric name and a numeric value and, when run, hands them to the main-thread runner
 * inside a MetricUpdateRunnable built from this object.
 */
package com.apptimize;

final class MetricRunnable implements Runnable
{
    final String metricName;
    final double value;

    MetricRunnable( String metricName, double value )
    {
        this.metricName = metricName;
        this.value = value;
    }

    public void run()
    {
        MainThreadRunner.execute( new MetricUpdateRunnable( this ) );
    }
}
