/*
 * Registers the calculation topic under a fixed name and hands out the message handler that turns
 * tokens into bytes and back. The handler is given to it at construction.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;

public class AffectedDynamicOfflineInterfaceCalculationKafkaTopic implements RegisteredKafkaTopic<AffectedDynamicOfflineInterfaceCalculationMessageToken> {
    public static final String AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME = "AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC";
    private final KafkaMessageHandler<AffectedDynamicOfflineInterfaceCalculationMessageToken> messageHandler;

    /**
     * The field is typed by the handler interface, but the constructor takes the concrete handler,
     * so Spring has to supply that specific bean.
     */
    public AffectedDynamicOfflineInterfaceCalculationKafkaTopic(AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler affectedDynamicOfflineInterfaceCalculationKafkaMessageHandler) {
        this.messageHandler = affectedDynamicOfflineInterfaceCalculationKafkaMessageHandler;
    }

    @Override
    public String getTopicName() {
        return AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME;
    }

    @Override
    public KafkaMessageHandler<AffectedDynamicOfflineInterfaceCalculationMessageToken> getMessageHandler() {
        return messageHandler;
    }

}
