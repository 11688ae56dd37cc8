// Stand-in for the replicator's state of one source in one sink.
package com.appian.dl.replicator;

/**
 * How far a sink has replicated one source.
 */
public class ReplicationState {
    private final Long latestReplicatedTxnId;
    private final String replicatingServer;

    public ReplicationState(Long latestReplicatedTxnId, String replicatingServer) {
        this.latestReplicatedTxnId = latestReplicatedTxnId;
        this.replicatingServer = replicatingServer;
    }

    /**
     * @return the last transaction replicated, or null while a bulk load of the source runs
     */
    public Long getLatestReplicatedTxnId() {
        return latestReplicatedTxnId;
    }

    public String getReplicatingServer() {
        return replicatingServer;
    }
}
