/*
 * Turns persisted design-object changes into calculation messages on the Kafka topic, gated by a
 * feature toggle. The index calls performPostPersistAction for each persisted change. Synchronous
 * updates are sent at once, incremental updates are queued and bulk loads are dropped. When a
 * replication loop finishes without a bulk load, onReplicationLoopFinished merges the queue into
 * at most one upsert and one delete message and empties it. Every send goes through
 * calculateAffectedDynamicOfflineInterfaces, which keeps only interfaces and freeform rules.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.IaPostPersistActionHandler;
import com.torneno.ix.analysis.IaPostPersistData;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import static com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig.UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY;

/**
 * Sends calculation requests for changed interfaces and rules.
 * Incremental updates are queued and sent once the replication loop has finished,
 * synchronous updates are sent right away and bulk loads are ignored.
 */
public class AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl implements AffectedDynamicOfflineInterfaceCalculationMessageSender, IaPostPersistActionHandler,
        IaReplicatorLoopListener {

    private final KafkaTopicManager topicManager;
    private final Logger LOG = Logger.getLogger(AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl.class);

    /**
     * Queue of incremental updates. It is emptied only when a loop finishes with bulk load status
     * NO, so it keeps growing across loops that report a bulk load.
     */
    private List<IaPostPersistData> iaPostPersistDataList;
    private final Supplier<Long> currentTimeProvider;
    private final FeatureToggleClient featureToggleClient;


    public AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl(KafkaTopicManager topicManager, Supplier<Long> currentTimeProvider, FeatureToggleClient featureToggleClient) {
        this.topicManager = topicManager;
        this.iaPostPersistDataList = new ArrayList<>();
        this.currentTimeProvider = currentTimeProvider;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public void calculateAffectedDynamicOfflineInterfaces(AffectedDynamicOfflineInterfaceMessageType messageType, Set<TypedUuid> objectTypedUuids, String userUuid, Long timestamp) throws Exception {
        // With the toggle off nothing is sent, but incremental updates are still queued and later
        // cleared by the loop listener.
        if (!featureToggleClient.isFeatureEnabled(UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY)) {
            return;
        }
        // Example: a set holding one interface and one object of another type yields a message
        // containing just the interface.
        Set<TypedUuid> filteredObjects = objectTypedUuids.stream().filter(
                // only interfaces and rules are sent
                o -> o.getType() == IaType.INTERFACE || o.getType() == IaType.FREEFORM_RULE
        ).collect(Collectors.toSet());

        // don't send if no interfaces or rules are left
        if (!filteredObjects.isEmpty()) {
            topicManager.sendMessage(AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(messageType, filteredObjects, userUuid, timestamp),
                    AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME);
        }
    }

    @Override
    public void performPostPersistAction(IaPostPersistData postPersistData) {
        try {
            // Any failure is caught below and only logged, so the persist caller never sees it.
            // This includes the unexpected-mode and unexpected-change-type exceptions and send
            // errors.
            switch (postPersistData.getMode()) {
                case BULK_LOAD:
                    break;
                case INCREMENTAL_UPDATE:
                    // Each queued entry carries its own user and timestamp, but the loop listener
                    // sends with a fixed user id and the current time instead.
                    iaPostPersistDataList.add(postPersistData);
                    break;
                case SYNCHRONOUS_UPDATE:
                    // The change type decides the message type, so a synchronous delete goes out
                    // as a delete message with its own user and timestamp.
                    calculateAffectedDynamicOfflineInterfaces(getMessageTypeFromIaChangeType(postPersistData.getChangeType())
                            , postPersistData.getObjectTypedUuids(), postPersistData.getUserUuid(), postPersistData.getTimestamp());
                    break;
                default:
                    throw new IllegalStateException("Unexpected IA mode: " + postPersistData.getMode());
            }
        } catch (Exception e) {
            LOG.error("Failed to send message", e);
        }
    }

    /**
     * Returns the live queue, not a copy.
     */
    public List<IaPostPersistData> getIaPostPersistDataList() {
        return iaPostPersistDataList;
    }

    @Override
    public void onReplicationLoopStarted() {

    }

    @Override
    public void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception {
        // When no bulk load ran, send all queued changes in one go
        if (bulkLoadStatus == BulkLoadStatus.NO) {
            try {
                // All object ids from queued deletes, merged into one set so that an id queued
                // twice is sent once.
                Set<TypedUuid> deleteChanges = iaPostPersistDataList.stream().filter(
                        iaPostPersistData -> iaPostPersistData.getChangeType() == ChangeType.delete
                ).map(
                        IaPostPersistData::getObjectTypedUuids
                ).flatMap(Collection::stream).collect(Collectors.toSet());

                // Upserted ids minus any id also deleted in this batch, whichever came last in the
                // queue. For example, upserts of A and B plus a delete of B send upsert {A} and
                // delete {B}.
                Set<TypedUuid> upsertChanges = iaPostPersistDataList.stream().filter(
                        iaPostPersistData -> iaPostPersistData.getChangeType() == ChangeType.upsert
                ).map(
                        IaPostPersistData::getObjectTypedUuids
                ).flatMap(Collection::stream).collect(Collectors.toSet());

                // Remove deleted changes from the upsert set if they have also come through as upserts
                upsertChanges = upsertChanges.stream().filter(typedUuid -> !deleteChanges.contains(typedUuid))
                        .collect(Collectors.toSet());

                // Each message reads the clock separately, so the upsert and delete messages may
                // carry different timestamps.
                if (upsertChanges.size() != 0) {
                    // queued changes are sent as the system administrator
                    calculateAffectedDynamicOfflineInterfaces(AffectedDynamicOfflineInterfaceMessageType.upsert, upsertChanges, "SYSTEM_ADMINISTRATOR_USER0", currentTimeProvider.get());
                }

                if (deleteChanges.size() != 0) {
                    // queued changes are sent as the system administrator
                    calculateAffectedDynamicOfflineInterfaces(AffectedDynamicOfflineInterfaceMessageType.delete, deleteChanges, "SYSTEM_ADMINISTRATOR_USER0", currentTimeProvider.get());
                }
            } finally {
                // Clearing in finally empties the queue even when a send throws, so those changes
                // are dropped while the exception still reaches the caller.
                iaPostPersistDataList.clear();
            }
        }
    }

    /**
     * Maps an index change type to the message type of the same name. Any other value throws,
     * which performPostPersistAction catches and logs.
     */
    AffectedDynamicOfflineInterfaceMessageType getMessageTypeFromIaChangeType(ChangeType changeType) {
        switch(changeType) {
            case delete:
                return AffectedDynamicOfflineInterfaceMessageType.delete;
            case upsert:
                return AffectedDynamicOfflineInterfaceMessageType.upsert;
            default:
                throw new IllegalArgumentException("Received an unexpected IA ChangeType: " + changeType);
        }
    }
}
