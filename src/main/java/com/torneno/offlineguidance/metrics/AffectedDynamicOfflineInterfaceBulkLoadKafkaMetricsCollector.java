package com.torneno.offlineguidance.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * Collector for the DynamicOfflineInterface bulk load Kafka queue. It uses the same metric names
 * as the calculation collector, and only its subsystem name sets them apart.
 */
public final class AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector extends
    AffectedDynamicOfflineInterfaceKafkaAbstractMetricsCollector implements KafkaMetricsCollector {

  /**
   * Appended to the base class prefix. It must differ from the calculation collector's subsystem,
   * since both collectors build metrics with the same names.
   */
  private static final String KAFKA_SUBSYSTEM = "dynamic_offline_interface_bulk_load";
  /** Key for the metric label that specifies the topic name. */
  private static final String TOPIC_NAME_LABEL = "topic";
  /** Latency buckets, in seconds, for processing a DynamicOfflineInterface bulk load. */
  private static final double[] DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_LATENCY_BUCKETS = {5, 40,
      60};
  /**
   * Sole instance, because the constructor is private. It must stay below the latency buckets: the
   * instance's field initializers read that array, and a static field declared after this line
   * would still be null while the instance is built.
   */
  public static final AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR =
      new AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector();
  /**
   * Only this collector counts recreations. The calculation collector's
   * incrementConsumerRecreation does nothing.
   */
  private final Gauge numberOfKafkaConsumerCreations = buildGauge(AffectedDynamicOfflineInterfaceMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
      "Number of recreations of Kafka consumers that occur when a consumer dies",
      TOPIC_NAME_LABEL);

  /**
   * A high watermark time which indicates when we are spending a lot of time processing a
   * DynamicOfflineInterface bulk load.
   */
  private final Gauge slowDynamicOfflineInterfaceBulkLoadHighWatermark = buildGauge(AffectedDynamicOfflineInterfaceMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
      "High watermark to alert that a lot of time is being spent processing AffectedDynamicOfflineInterfaces bulk loads (in seconds)",
      TOPIC_NAME_LABEL);

  /**
   * A high watermark which indicates when there are many DynamicOfflineInterface bulk load
   * messages waiting in the Kafka queue.
   */
  private final Gauge queueSizeHighWatermark = buildGauge(AffectedDynamicOfflineInterfaceMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
      "High watermark to alert that there are many AffectedDynamicOfflineInterfaces bulk load messages in the Kafka queue",
      TOPIC_NAME_LABEL);

  /**
   * A histogram interface that is used to record how much time we spend processing a
   * DynamicOfflineInterface bulk load.
   */
  private final Histogram dynamicOfflineInterfaceBulkLoadLatency = buildHistogram(AffectedDynamicOfflineInterfaceMetricName.PROCESSING_LATENCY.getMetricName(),
      "Latency of processing an AffectedDynamicOfflineInterfaces bulk load (in seconds)",
      DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_LATENCY_BUCKETS, TOPIC_NAME_LABEL);

  /** Counter that keeps track of the number of exceptions in the DynamicOfflineInterface bulk load queue. */
  private final Counter dynamicOfflineInterfaceBulkLoadExceptionsCount = buildCounterOld("exception_count", "Exception count in the AffectedDynamicOfflineInterfaces bulk load Kafka queue");

  private AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector() {
    super(KAFKA_SUBSYSTEM);
  }

  public void incrementConsumerRecreation(String topicName) {
    numberOfKafkaConsumerCreations.labels(topicName).inc();
  }

  /**
   * Records elapsed time in seconds and returns it. For example, 2500 ms becomes 2.5, which lands
   * in the 5-second bucket.
   */
  public double recordLatency(Stopwatch stopwatch, String topicName) {
    long timeInMilliseconds = stopwatch.measureMillis();
    double timeInSeconds = AffectedDynamicOfflineInterfaceMetricsHelper.millisToSeconds(timeInMilliseconds);
    dynamicOfflineInterfaceBulkLoadLatency.labels(topicName).observe(timeInSeconds);
    return timeInSeconds;
  }

  /**
   * Overwrites the gauge with the latest reading, so it shows the current duration, not the
   * highest one seen.
   */
  public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
    long timeInMilliseconds = stopwatch.measureMillis();
    double timeInSeconds = AffectedDynamicOfflineInterfaceMetricsHelper.millisToSeconds(timeInMilliseconds);
    slowDynamicOfflineInterfaceBulkLoadHighWatermark.labels(topicName).set(timeInSeconds);
    return timeInSeconds;
  }

  /**
   * The long is widened to double, which stays exact up to 2^53.
   */
  public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    queueSizeHighWatermark.labels(topicName).set(numberInQueue);
  }

  /**
   * This counter has no topic label, so exceptions from all topics add to one total.
   */
  public void incrementDynamicOfflineInterfaceBulkLoadExceptions() {
    dynamicOfflineInterfaceBulkLoadExceptionsCount.inc();
  }
}
