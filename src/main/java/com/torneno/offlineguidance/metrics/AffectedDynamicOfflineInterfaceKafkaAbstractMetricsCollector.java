package com.torneno.offlineguidance.metrics;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

/** Base class for the affected dynamic offline interface Kafka metrics collectors. */
public class AffectedDynamicOfflineInterfaceKafkaAbstractMetricsCollector extends ServiceMetricsCollector {

  /**
   * Ends in an underscore so the subclass name joins cleanly, as in
   * "..._collector_dynamic_offline_interface_bulk_load".
   */
  private static final String SUBSYSTEM = "affected_dynamic_offline_interface_kafka_abstract_metrics_collector_";

  public AffectedDynamicOfflineInterfaceKafkaAbstractMetricsCollector(String subsystemName) {
    super(SUBSYSTEM + subsystemName);
  }

}
