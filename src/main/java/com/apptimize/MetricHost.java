package com.apptimize;

/** The metric a MetricReportTask counts. */
class MetricHost {
    final String metricName;

    MetricHost(String metricName) {
        this.metricName = metricName;
    }
}
