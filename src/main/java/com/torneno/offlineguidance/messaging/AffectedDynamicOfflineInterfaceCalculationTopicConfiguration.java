/*
 * Supplies per-topic settings for the calculation topic, matched to it through the shared topic
 * name.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.TopicConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AffectedDynamicOfflineInterfaceCalculationTopicConfiguration implements TopicConfiguration {
    @Override
    public Map<String, String> getTopicConfigurationMap() {
        // TimeUnit converts 7 days to 604800000 milliseconds, passed as a string.
        return ImmutableMap.of("retention.ms", String.valueOf(TimeUnit.DAYS.toMillis(7))); // 7 days retention
    }

    @Override
    public String getTopicName() {
        return AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME;
    }
}
