/*
 * Supplies Kafka settings for the bulk-load topic: a 7-day retention, written as the string
 * "604800000" milliseconds.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.TopicConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AffectedDynamicOfflineInterfaceBulkLoadTopicConfiguration implements TopicConfiguration {

    public Map<String, String> getTopicConfigurationMap() {
        return ImmutableMap.of("retention.ms", String.valueOf(TimeUnit.DAYS.toMillis(7L)));
    }

    @Override
    public String getTopicName() {
        return AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME;
    }

}
