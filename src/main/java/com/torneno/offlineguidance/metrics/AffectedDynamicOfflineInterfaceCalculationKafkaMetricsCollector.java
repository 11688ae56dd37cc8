package com.torneno.offlineguidance.metrics;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * These metrics are to keep track of the affected DynamicOfflineInterface calculation Kafka queue.
 */
public final class AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector
    extends AffectedDynamicOfflineInterfaceKafkaAbstractMetricsCollector implements KafkaMetricsCollector {

  /**
   * Must differ from the bulk load subsystem, since both collectors register the same metric
   * names.
   */
  private static final String KAFKA_SUBSYSTEM = "affected_dynamic_offline_interface_calculation";
  private static final String TOPIC_NAME_LABEL = "topic";
  private static final double[] AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_LATENCY_BUCKETS = {1, 5, 10, 60};

  /**
   * Sole instance, because the constructor is private. It is declared after the bucket array on
   * purpose: the histogram initializer reads that array, which would still be null if it were
   * declared below this line.
   */
  public static final AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector
      AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_KAFKA_METRICS_COLLECTOR =
      new AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector();

  private final Gauge numberOfKafkaConsumerCreations = buildGauge(AffectedDynamicOfflineInterfaceMetricName.NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
      "number of recreations of kafka consumers that occur when a consumer dies", TOPIC_NAME_LABEL);

  /**
   * A high watermark time so that we know when DynamicOfflineInterface updates calculations are taking too long
   * to calculate.
   */
  private final Gauge slowAffectedDynamicOfflineInterfaceCalculationHighWatermark = buildGauge(AffectedDynamicOfflineInterfaceMetricName.CURRENT_TIME_PROCESSING.getMetricName(),
      "High watermark to alert devs when we are spending a lot of time calculating affected dynamic offline interfaces (seconds)",
      TOPIC_NAME_LABEL);

  /**
   * Keeps track of the number of affected dynamic offline interface calculation messages we have waiting in the
   * Kafka queue.
   */
  private final Gauge queueSizeHighWatermark = buildGauge(AffectedDynamicOfflineInterfaceMetricName.NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
      "High watermark to alert when there are many affected dynamic offline interfaces calculation messages in kafka",
      TOPIC_NAME_LABEL);

  /**
   * A histogram interface that is used to record the amount of time we are taking to calculate
   * DynamicOfflineInterface updates.
   */
  private final Histogram affectedDynamicOfflineInterfaceCalculationLatency = buildHistogram(AffectedDynamicOfflineInterfaceMetricName.PROCESSING_LATENCY.getMetricName(),
      "Latency of processing an affected dynamic offline interfaces calculation (seconds)",
      AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_LATENCY_BUCKETS, TOPIC_NAME_LABEL);

  /** Counter that keeps track of the number of exceptions in the DynamicOfflineInterface queue. */
  private final Counter affectedDynamicOfflineInterfaceCalculationExceptionsCount = buildCounterOld("exception_count", "Exception count in the affected dynamicOfflineInterface calculation queue");

  private AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector() {
    super(KAFKA_SUBSYSTEM);
  }

  /**
   * Consumer recreations are not recorded by this collector. This method is a no op.
   */
  public void incrementConsumerRecreation(String topicName) {}

  /**
   * Records elapsed time in seconds and returns it. For example, 800 ms becomes 0.8 and lands in
   * the 1-second bucket.
   */
  public double recordLatency(Stopwatch stopwatch, String topicName) {
    long timeInMilliseconds = stopwatch.measureMillis();
    double timeInSeconds = AffectedDynamicOfflineInterfaceMetricsHelper.millisToSeconds(timeInMilliseconds);
    affectedDynamicOfflineInterfaceCalculationLatency.labels(topicName).observe(timeInSeconds);
    return timeInSeconds;
  }

  /**
   * Sets the gauge to the latest reading, replacing any earlier value rather than keeping a
   * maximum.
   */
  public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
    long timeInMilliseconds = stopwatch.measureMillis();
    double timeInSeconds = AffectedDynamicOfflineInterfaceMetricsHelper.millisToSeconds(timeInMilliseconds);
    slowAffectedDynamicOfflineInterfaceCalculationHighWatermark.labels(topicName).set(timeInSeconds);
    return timeInSeconds;
  }

  /**
   * The long is widened to double, which is exact up to 2^53.
   */
  public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    queueSizeHighWatermark.labels(topicName).set(numberInQueue);
  }

  /**
   * This counter has no topic label, so it counts exceptions from every topic together.
   */
  public void incrementAffectedDynamicOfflineInterfaceCalculationExceptions() {
    affectedDynamicOfflineInterfaceCalculationExceptionsCount.inc();
  }
}
