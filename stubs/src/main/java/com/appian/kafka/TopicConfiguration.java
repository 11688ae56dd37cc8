// Stand-in for the Kafka library's topic settings.
package com.appian.kafka;

import java.util.Map;

public interface TopicConfiguration {
    /**
     * @return the topic's settings, such as retention.ms
     */
    Map<String, String> getTopicConfigurationMap();

    String getTopicName();
}
