package com.torneno.offlineguidance;

import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.RegisteredKafkaTopic;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what is sent, as "TOPIC message", instead of queueing it; it may fail every send.
 */
public final class RecordingTopicManager extends KafkaTopicManager {
    public final List<String> sent = new ArrayList<>();
    public boolean failing;

    public RecordingTopicManager(RegisteredKafkaTopic<?>... topics) {
        super(ImmutableList.copyOf(topics), ImmutableList.of());
    }

    @Override
    public void sendMessage(Object message, String topicName) throws Exception {
        if (failing) {
            throw new Exception("Kafka is down");
        }
        sent.add(topicName + " " + message);
    }
}
