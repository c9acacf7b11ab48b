/*
 * Pushes the owner's metric name and value into the SDK core when run; it only logs a warning and
 * does nothing when setup has not happened or the name is null.
 */
package com.apptimize;

/** Sets the metric's value, once the SDK is set up. */
class MetricUpdateRunnable implements Runnable {
    final MetricRunnable owner;

    MetricUpdateRunnable(MetricRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VariantFactory core = Apptimize.core;
        if (core == null) {
            Logger.warn(Apptimize.logTag, "Not set up");
            return;
        }
        if (owner.metricName == null) {
            Logger.warn(Apptimize.logTag, "No name given");
            return;
        }
        core.setMetricValue(owner.metricName, owner.value);
    }
}
