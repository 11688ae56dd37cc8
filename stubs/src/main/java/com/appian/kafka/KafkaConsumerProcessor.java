// Stand-in for the Kafka library's consumer callback.
package com.appian.kafka;

import java.util.List;
import java.util.Properties;

public interface KafkaConsumerProcessor<T> {
    /**
     * @return how many messages of the batch, from its start, are consumed
     */
    int processMessages(List<T> messages);

    /**
     * Called with a batch that failed too often, before it is dropped.
     */
    void onDeadLetteringDataItems(List<T> dataItems);

    Class<T> getSupportedMessageType();

    /**
     * Called once when the consumer registers, to adjust its consumer properties.
     */
    default void overrideConsumerProperties(Properties consumerProperties) {
    }
}
