/*
 * Holds the metric-name strings that both Kafka metrics collectors pass to their gauge and
 * histogram builders.
 */
package com.torneno.offlineguidance.metrics;

public enum AffectedDynamicOfflineInterfaceMetricName {
  NUMBER_OF_CONSUMER_RECREATIONS ("consumer_recreations_total"),
  CURRENT_TIME_PROCESSING ("current_time_processing_seconds"),
  NUMBER_OF_OBJECTS_IN_QUEUE ("queued_objects_total"),
  PROCESSING_LATENCY ("latency_seconds");

  private final String metricName;

  AffectedDynamicOfflineInterfaceMetricName(String name) {
    this.metricName = name;
  }

  /**
   * Returns the string given at construction, unchanged.
   */
  public String getMetricName() {
    return metricName;
  }
}
