// Stand-in for the back end's Impact Analysis replication loop callback.
package com.torneno.ix.analysis;

public interface IaReplicatorLoopListener {

    /**
     * Whether a replication loop bulk loaded its sources.
     */
    enum BulkLoadStatus {
        YES,
        NO
    }

    void onReplicationLoopStarted();

    void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception;
}
