// Stand-in for the Kafka library's Spring configuration.
package com.appian.kafka;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaInAeSpringConfig {

    @Bean
    KafkaTopicManager kafkaTopicManager(List<RegisteredKafkaTopic<?>> topics, List<TopicConfiguration> topicConfigurations) {
        return new KafkaTopicManager(topics, topicConfigurations);
    }
}
