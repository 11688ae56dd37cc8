// Stand-in for the Kafka library's message codec.
package com.appian.kafka;

public interface KafkaMessageHandler<T> {
    byte[] toKafkaMessageValue(T message) throws Exception;

    T fromKafkaMessageValue(byte[] value) throws Exception;

    Class<?> getSupportedMessageType();
}
