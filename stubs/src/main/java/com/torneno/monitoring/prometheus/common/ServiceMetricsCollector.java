// Stand-in for the back end's base class of Prometheus metrics collectors.
package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * Builds metrics named under its subsystem and registers them with the default Prometheus
 * registry.
 */
public class ServiceMetricsCollector {
    private final String subsystem;

    public ServiceMetricsCollector(String subsystem) {
        this.subsystem = subsystem;
    }

    protected Gauge buildGauge(String name, String help, String... labelNames) {
        return Gauge.build().subsystem(subsystem).name(name).help(help).labelNames(labelNames).register();
    }

    protected Histogram buildHistogram(String name, String help, double[] buckets, String... labelNames) {
        return Histogram.build().subsystem(subsystem).name(name).help(help).buckets(buckets).labelNames(labelNames).register();
    }

    protected Counter buildCounterOld(String name, String help) {
        return Counter.build().subsystem(subsystem).name(name).help(help).register();
    }
}
