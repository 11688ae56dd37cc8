// Stand-in for a replicator sink.
package com.appian.dl.replicator;

import java.util.HashMap;
import java.util.Map;

/**
 * A replication target, with its replication state per source.
 */
public class Sink {
    private final String key;
    private final Map<String, ReplicationState> replicationStates = new HashMap<>();

    public Sink(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the state of the source, or null when this sink has not replicated it
     */
    public ReplicationState getReplicationState(String sourceKey) {
        return replicationStates.get(sourceKey);
    }

    public void setReplicationState(String sourceKey, ReplicationState replicationState) {
        replicationStates.put(sourceKey, replicationState);
    }
}
