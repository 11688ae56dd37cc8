// Stand-in for Kafka: in-memory topics, delivered to their consumers when the host asks.
package com.appian.kafka;

import com.torneno.common.monitoring.Stopwatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Keeps each topic's encoded messages in order, for as long as its retention.ms allows, and each
 * consumer's offset in it. Nothing is delivered until the host calls {@link #deliverUntilIdle()}.
 */
public class KafkaTopicManager {
    private static final Logger LOG = Logger.getLogger(KafkaTopicManager.class);

    /** How often a batch whose processing throws is tried before it is dead-lettered. */
    static final int MAX_ATTEMPTS = 3;

    private final Map<String, Topic<?>> topics = new LinkedHashMap<>();
    private final List<QueueConsumer<?>> consumers = new ArrayList<>();

    public KafkaTopicManager(List<RegisteredKafkaTopic<?>> registeredTopics, List<TopicConfiguration> topicConfigurations) {
        Map<String, Long> retentionMillis = new LinkedHashMap<>();
        for (TopicConfiguration topicConfiguration : topicConfigurations) {
            String retention = topicConfiguration.getTopicConfigurationMap().get("retention.ms");
            if (retention != null) {
                retentionMillis.put(topicConfiguration.getTopicName(), Long.parseLong(retention));
            }
        }
        for (RegisteredKafkaTopic<?> registeredTopic : registeredTopics) {
            topics.put(registeredTopic.getTopicName(), new Topic<>(registeredTopic.getMessageHandler(),
                    retentionMillis.getOrDefault(registeredTopic.getTopicName(), Long.MAX_VALUE)));
        }
    }

    /**
     * Registers a consumer that reads the topic from its oldest kept message.
     *
     * @param numberOfConsumers  ignored: one thread delivers every topic here
     * @param maxBatchSize       the most messages handed to one processMessages call
     * @param pollTimeoutMillis  ignored: delivery does not wait for messages
     */
    public synchronized <T> void registerQueueConsumer(String topicName, String consumerName, int numberOfConsumers,
                                                       Supplier<Long> maxBatchSize, Supplier<Double> pollTimeoutMillis,
                                                       KafkaMetricsCollector metricsCollector,
                                                       KafkaConsumerProcessor<T> processor, String consumerGroup) {
        Properties consumerProperties = new Properties();
        consumerProperties.setProperty("group.id", consumerGroup);
        processor.overrideConsumerProperties(consumerProperties);
        @SuppressWarnings("unchecked")
        Topic<T> topic = (Topic<T>) getTopic(topicName);
        consumers.add(new QueueConsumer<>(topicName, topic, maxBatchSize, metricsCollector, processor));
        LOG.info("Registered consumer " + consumerName + " of group " + consumerGroup + " on topic " + topicName);
    }

    /**
     * Encodes the message with the topic's handler and appends it to the topic.
     *
     * @throws IllegalArgumentException when no topic has that name
     */
    public synchronized void sendMessage(Object message, String topicName) throws Exception {
        getTopic(topicName).append(message);
    }

    /**
     * Hands every consumer batches of its pending messages until none is left or a round consumes
     * nothing.
     *
     * @return how many messages were consumed or dead-lettered
     */
    public synchronized int deliverUntilIdle() {
        int delivered = 0;
        int deliveredInRound;
        do {
            deliveredInRound = 0;
            for (QueueConsumer<?> consumer : consumers) {
                deliveredInRound += consumer.deliverBatch();
            }
            delivered += deliveredInRound;
        } while (deliveredInRound > 0);
        return delivered;
    }

    private Topic<?> getTopic(String topicName) {
        Topic<?> topic = topics.get(topicName);
        if (topic == null) {
            throw new IllegalArgumentException("Unknown Kafka topic " + topicName);
        }
        return topic;
    }

    private static final class Topic<T> {
        private final KafkaMessageHandler<T> handler;
        private final long retentionMillis;
        private final List<byte[]> values = new ArrayList<>();
        private final List<Long> appendTimes = new ArrayList<>();
        /** The offset of the oldest kept message. */
        private long firstOffset;

        private Topic(KafkaMessageHandler<T> handler, long retentionMillis) {
            this.handler = handler;
            this.retentionMillis = retentionMillis;
        }

        @SuppressWarnings("unchecked")
        private void append(Object message) throws Exception {
            values.add(handler.toKafkaMessageValue((T) message));
            appendTimes.add(System.currentTimeMillis());
        }

        private void dropExpired() {
            long now = System.currentTimeMillis();
            while (!appendTimes.isEmpty() && now - appendTimes.get(0) > retentionMillis) {
                values.remove(0);
                appendTimes.remove(0);
                firstOffset++;
            }
        }

        private long endOffset() {
            return firstOffset + values.size();
        }

        private T read(long offset) {
            try {
                return handler.fromKafkaMessageValue(values.get((int) (offset - firstOffset)));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to decode the message at offset " + offset, e);
            }
        }
    }

    private static final class QueueConsumer<T> {
        private final String topicName;
        private final Topic<T> topic;
        private final Supplier<Long> maxBatchSize;
        private final KafkaMetricsCollector metricsCollector;
        private final KafkaConsumerProcessor<T> processor;
        private long offset;

        private QueueConsumer(String topicName, Topic<T> topic, Supplier<Long> maxBatchSize,
                              KafkaMetricsCollector metricsCollector, KafkaConsumerProcessor<T> processor) {
            this.topicName = topicName;
            this.topic = topic;
            this.maxBatchSize = maxBatchSize;
            this.metricsCollector = metricsCollector;
            this.processor = processor;
            this.offset = topic.firstOffset;
        }

        /**
         * @return how many messages of the batch were consumed or dead-lettered
         */
        private int deliverBatch() {
            topic.dropExpired();
            offset = Math.max(offset, topic.firstOffset);
            long pending = topic.endOffset() - offset;
            if (pending == 0) {
                return 0;
            }
            metricsCollector.recordNumberInQueueMetric(pending, topicName);
            List<T> batch = new ArrayList<>();
            for (long next = offset; next < offset + Math.min(pending, maxBatchSize.get()); next++) {
                batch.add(topic.read(next));
            }
            int consumed = process(batch);
            offset += consumed;
            return consumed;
        }

        private int process(List<T> batch) {
            for (int attempt = 1; ; attempt++) {
                Stopwatch stopwatch = new Stopwatch();
                try {
                    return Math.max(0, Math.min(batch.size(), processor.processMessages(batch)));
                } catch (RuntimeException e) {
                    LOG.warn("Consumer of topic " + topicName + " failed on attempt " + attempt, e);
                    metricsCollector.incrementConsumerRecreation(topicName);
                    if (attempt == MAX_ATTEMPTS) {
                        processor.onDeadLetteringDataItems(batch);
                        return batch.size();
                    }
                } finally {
                    metricsCollector.recordLatency(stopwatch, topicName);
                    metricsCollector.recordCurrentTimeSpentProcessing(stopwatch, topicName);
                }
            }
        }
    }
}
