// Stand-in for the Kafka library's topic registration.
package com.appian.kafka;

public interface RegisteredKafkaTopic<T> {
    String getTopicName();

    KafkaMessageHandler<T> getMessageHandler();
}
