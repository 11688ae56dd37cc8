/*
 * Names the bulk-load topic and exposes the handler Kafka uses to serialise its tokens. The name
 * constant is shared with the consumer registration and the topic configuration, which keeps all
 * three on one topic.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;

public class AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic implements RegisteredKafkaTopic<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> {
    public static final String DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME = "DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC";

    private final KafkaMessageHandler<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> messageHandler;

    public AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic(AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler affectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler) {
        // Holds the handler built by the Spring configuration.
        this.messageHandler = affectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler;
    }

    @Override
    public String getTopicName() {
        return DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME;
    }

    @Override
    public KafkaMessageHandler<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> getMessageHandler() {
        return messageHandler;
    }
}
