/*
 * Wires the calculation messaging into Spring: the Transit message handler, the topic that exposes
 * it, the topic's retention settings, the sender and the consumer. A single handler bean is shared
 * by the topic and the consumer, so both encode and decode the same way. The topic manager and
 * feature toggle client are injected from the context.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.AgSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.expr.server.environment.RuleRepositorySpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.object.designguidance.DesignGuidanceDependentCalculationSpringConfig;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;
import com.torneno.offlineguidance.searchserver.DynamicOfflineInterfaceSearchServiceSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        // These configurations are pulled into the same context, so beans they define can be
        // injected into the bean methods below.
        AgSpringConfig.class,
        KafkaInAeSpringConfig.class,
        DynamicOfflineInterfaceSearchServiceSpringConfig.class,
        EngFeatureTogglesSpringConfig.class,
        RuleRepositorySpringConfig.class,
        DesignGuidanceDependentCalculationSpringConfig.class
})
public class AffectedDynamicOfflineInterfaceCalculationSpringConfig {

    @Bean
    AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler affectedDynamicOfflineInterfaceCalculationKafkaMessageHandler() {
        return new AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler();
    }

    // Spring passes in the handler bean defined above, since beans are singletons by default.
    @Bean
    AffectedDynamicOfflineInterfaceCalculationKafkaTopic affectedDynamicOfflineInterfaceCalculationKafkaTopic(
            AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler messageHandler) {
        return new AffectedDynamicOfflineInterfaceCalculationKafkaTopic(messageHandler);
    }

    @Bean
    AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller affectedDynamicOfflineInterfaceMessageTransitMarshaller() {
        return new AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller();
    }

    // Gives the topic, matched by name, its retention setting through the TopicConfiguration
    // contract.
    @Bean
    AffectedDynamicOfflineInterfaceCalculationTopicConfiguration affectedDynamicOfflineInterfaceTopicConfiguration() {
        return new AffectedDynamicOfflineInterfaceCalculationTopicConfiguration();
    }

    // The clock supplier is the wall clock in milliseconds and stamps queued changes when they are
    // sent. The bean is declared by its concrete type, which implements the sender, post-persist
    // handler and loop listener interfaces.
    @Bean
    AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl affectedDynamicOfflineInterfaceCalculationMessageSender(KafkaTopicManager topicManager, FeatureToggleClient featureToggleClient) {
        return new AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl(topicManager, () -> System.currentTimeMillis(), featureToggleClient);
    }

    // The consumer gets the same handler bean as the topic, along with the search services, rule
    // repository and persister it is constructed with.
    @Bean
    AffectedDynamicOfflineInterfaceCalculationKafkaConsumer affectedDynamicOfflineInterfaceCalculationKafkaConsumer(AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler kafkaMessageHandler
    , KafkaTopicManager kafkaTopicManager, AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService, DesignObjectSearchService designObjectSearchService,
            LegacyServiceProvider legacyServiceProvider, RuleRepository ruleRepository, DesignGuidancePersisterConsumer designGuidancePersisterConsumer) {
        return new AffectedDynamicOfflineInterfaceCalculationKafkaConsumer(kafkaMessageHandler, kafkaTopicManager, affectedDynamicOfflineInterfacesSearchService,
                designObjectSearchService, legacyServiceProvider, ruleRepository, designGuidancePersisterConsumer);
     }
}
