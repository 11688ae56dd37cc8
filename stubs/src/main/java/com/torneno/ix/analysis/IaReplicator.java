// Stand-in for the back end's Impact Analysis replicator, driven by the example host.
package com.torneno.ix.analysis;

import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Replicates the host's saved design objects into the sink {@value #SINK_KEY}, one transaction a
 * loop, and tells every post-persist handler and loop listener about it.
 */
public class IaReplicator {
    public static final String SINK_KEY = "designer-objects-ia";
    public static final String SOURCE_KEY = "design-objects";

    private static final Logger LOG = Logger.getLogger(IaReplicator.class);

    private final DesignObjectStore store;
    private final Iterable<IaPostPersistActionHandler> handlers;
    private final Iterable<IaReplicatorLoopListener> listeners;
    private final String nodeName;
    private final Sink sink = new Sink(SINK_KEY);
    private long latestTxnId;

    public IaReplicator(DesignObjectStore store, Iterable<IaPostPersistActionHandler> handlers,
                        Iterable<IaReplicatorLoopListener> listeners, String nodeName) {
        this.store = store;
        this.handlers = handlers;
        this.listeners = listeners;
        this.nodeName = nodeName;
        sink.setReplicationState(SOURCE_KEY, new ReplicationState(latestTxnId, nodeName));
    }

    public Collection<Sink> getSinks() {
        return Collections.singletonList(sink);
    }

    public Collection<String> getSourceKeys() {
        return Collections.singletonList(SOURCE_KEY);
    }

    /**
     * Hands the changes recorded since the last loop to the handlers as incremental updates.
     */
    public synchronized void runReplicationLoop() {
        listeners.forEach(IaReplicatorLoopListener::onReplicationLoopStarted);
        store.takeChanges().forEach(this::persisted);
        finishLoop(IaReplicatorLoopListener.BulkLoadStatus.NO);
    }

    /**
     * Replicates every saved object again; while it runs, the source's state has no replicated
     * transaction.
     */
    public synchronized void runBulkLoad() {
        listeners.forEach(IaReplicatorLoopListener::onReplicationLoopStarted);
        sink.setReplicationState(SOURCE_KEY, new ReplicationState(null, nodeName));
        store.takeChanges();
        Set<TypedUuid> all = store.getAll().stream()
                .map(DesignObjectStore.SavedObject::getTypedUuid)
                .collect(Collectors.toSet());
        persisted(newData(IaPostPersistData.Mode.BULK_LOAD, all));
        finishLoop(IaReplicatorLoopListener.BulkLoadStatus.YES);
    }

    /**
     * Replicates an upsert of one object at once, outside the loop.
     */
    public synchronized void replicateSynchronously(TypedUuid typedUuid) {
        persisted(newData(IaPostPersistData.Mode.SYNCHRONOUS_UPDATE, Collections.singleton(typedUuid)));
    }

    private static IaPostPersistData newData(IaPostPersistData.Mode mode, Set<TypedUuid> typedUuids) {
        return new IaPostPersistData(mode, ChangeType.upsert, typedUuids, System.getProperty("user.name"), System.currentTimeMillis());
    }

    private void persisted(IaPostPersistData data) {
        handlers.forEach(handler -> handler.performPostPersistAction(data));
    }

    private void finishLoop(IaReplicatorLoopListener.BulkLoadStatus bulkLoadStatus) {
        sink.setReplicationState(SOURCE_KEY, new ReplicationState(++latestTxnId, nodeName));
        for (IaReplicatorLoopListener listener : listeners) {
            try {
                listener.onReplicationLoopFinished(bulkLoadStatus);
            } catch (Exception e) {
                LOG.error("Replication loop listener failed", e);
            }
        }
    }
}
