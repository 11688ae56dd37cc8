/*
 * Spring configuration that wires the bulk-load Kafka pieces: the handler, the topic built around
 * it, the marshaller, the topic settings and the consumer. Because the consumer's constructor
 * registers itself with the topic manager, creating that bean starts consumption. The consumer's
 * clock is fixed to System::currentTimeMillis here.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.security.auth.SpringSecurityContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(KafkaInAeSpringConfig.class)
public class AffectedDynamicOfflineInterfaceBulkLoadSpringConfig {
    @Bean
    AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler dynamicOfflineInterfaceBulkLoadKafkaMessageHandler() {
        return new AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler();
    }

    @Bean
    AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic dynamicOfflineInterfaceBulkLoadKafkaTopic(AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler messageHandler) {
        return new AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic(messageHandler);
    }

    @Bean
    AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller dynamicOfflineInterfaceBulkLoadMessageTransitMarshaller() {
        return new AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller();
    }

    @Bean
    AffectedDynamicOfflineInterfaceBulkLoadTopicConfiguration dynamicOfflineInterfaceBulkLoadTopicConfiguration() {
        return new AffectedDynamicOfflineInterfaceBulkLoadTopicConfiguration();
    }

    @Bean
    AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer dynamicOfflineInterfaceBulkLoadKafkaConsumer(KafkaTopicManager kafkaTopicManager,
                                                                                                      AffectedDynamicOfflineInterfaceCalculationMessageSender messageSender,
                                                                                                      IaReplicator iaReplicator,
                                                                                                      SpringSecurityContext springSecurityContext,
                                                                                                      LegacyServiceProvider legacyServiceProvider) {
        return new AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer(kafkaTopicManager,
                messageSender,
                iaReplicator,
                springSecurityContext,
                legacyServiceProvider,
                System::currentTimeMillis);
    }

}
