/*
 * Reads the latency histograms of the two Kafka topics from the Prometheus default registry.
 * Samples are keyed by a topic label and, for buckets, an le label giving the bucket's upper
 * bound. One case runs the example host and expects both counts to grow. The other records a fixed
 * 2.5-second stopwatch under made-up topic labels and checks that each collector writes only to
 * its own histogram.
 */
package com.torneno.offlineguidance.metrics;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.offlineguidance.TestHost;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceCalculationKafkaTopic;

import io.prometheus.client.CollectorRegistry;
import org.junit.Test;

import static com.torneno.offlineguidance.metrics.AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR;
import static com.torneno.offlineguidance.metrics.AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_KAFKA_METRICS_COLLECTOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MetricsTest {
    /**
     * Prefix shared by the sample names of both collectors.
     */
    private static final String PREFIX = "affected_dynamic_offline_interface_kafka_abstract_metrics_collector_";
    private static final String BULK_LOAD_LATENCY = PREFIX + "dynamic_offline_interface_bulk_load_latency_seconds";
    private static final String CALCULATION_LATENCY = PREFIX + "affected_dynamic_offline_interface_calculation_latency_seconds";

    /**
     * With no bucket argument it looks up the sample by topic alone, otherwise by topic and upper
     * bound. getSampleValue gives null for a sample that does not exist.
     */
    private static Double sample(String name, String topic, String... bucket) {
        return bucket.length == 0
                ? CollectorRegistry.defaultRegistry.getSampleValue(name, new String[] {"topic"}, new String[] {topic})
                : CollectorRegistry.defaultRegistry.getSampleValue(name, new String[] {"topic", "le"}, new String[] {topic, bucket[0]});
    }

    private static double count(String name, String topic) {
        // A missing count is read as zero, so a topic that has never recorded still compares.
        Double count = sample(name + "_count", topic);
        return count == null ? 0 : count;
    }

    @Test
    public void eachTopicsLatencyIsRecordedUnderItsOwnCollector() {
        String bulkLoadTopic = AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME;
        String calculationTopic = AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME;
        // Counts are read before the host runs because the default registry is shared across
        // tests, so only growth can be checked.
        double bulkLoadsBefore = count(BULK_LOAD_LATENCY, bulkLoadTopic);
        double calculationsBefore = count(CALCULATION_LATENCY, calculationTopic);

        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE)) {
            assertTrue(count(BULK_LOAD_LATENCY, bulkLoadTopic) > bulkLoadsBefore);
            assertTrue(count(CALCULATION_LATENCY, calculationTopic) > calculationsBefore);
        }
    }

    @Test
    public void aBulkLoadLatencyOf2500MillisLandsInTheFiveSecondBucketOfItsSubsystemOnly() {
        Stopwatch twoAndAHalfSeconds = new Stopwatch() {
            @Override
            public long measureMillis() {
                return 2500L;
            }
        };

        // The same 2500 ms stopwatch goes to each collector under a different topic label.
        DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR.recordLatency(twoAndAHalfSeconds, "bulk-load-metrics-test");
        AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_KAFKA_METRICS_COLLECTOR.recordLatency(twoAndAHalfSeconds, "calculation-metrics-test");

        // 2500 ms is 2.5 seconds, so the 5.0 bucket holds one and the sum is 2.5.
        assertEquals(1.0, sample(BULK_LOAD_LATENCY + "_bucket", "bulk-load-metrics-test", "5.0"), 0);
        assertEquals(2.5, sample(BULK_LOAD_LATENCY + "_sum", "bulk-load-metrics-test"), 0);
        // The bulk-load label never appears in the calculation histogram.
        assertNull(sample(CALCULATION_LATENCY + "_bucket", "bulk-load-metrics-test", "5.0"));
        // 2.5 is above the 1.0 bound, so that bucket is zero, while the 5.0 bucket counts the
        // sample.
        assertEquals(0.0, sample(CALCULATION_LATENCY + "_bucket", "calculation-metrics-test", "1.0"), 0);
        assertEquals(1.0, sample(CALCULATION_LATENCY + "_bucket", "calculation-metrics-test", "5.0"), 0);
        // Likewise, the calculation label never appears in the bulk-load histogram.
        assertNull(sample(BULK_LOAD_LATENCY + "_count", "calculation-metrics-test"));
    }
}
