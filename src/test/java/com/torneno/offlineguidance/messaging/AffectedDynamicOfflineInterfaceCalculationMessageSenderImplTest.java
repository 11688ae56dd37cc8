/*
 * Drives the sender that turns post-persist index changes into calculation tokens. Its topic
 * manager records each send as the topic name followed by the token text. Incremental changes wait
 * until a replication loop finishes without a bulk load. They then go out as one upsert and one
 * delete, under the system administrator user and the sender's clock value. Synchronous changes go
 * out at once with their own user and timestamp. The toggle client is built from the real toggle
 * definition, so a system property can switch it off.
 */
package com.torneno.offlineguidance.messaging;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.IaPostPersistData;
import com.torneno.ix.analysis.IaReplicatorLoopListener.BulkLoadStatus;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;
import com.torneno.offlineguidance.RecordingTopicManager;
import com.torneno.offlineguidance.TestHost;
import com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AffectedDynamicOfflineInterfaceCalculationMessageSenderImplTest {
    private static final TypedUuid IF = new TypedUuid(IaType.INTERFACE, "IF");
    private static final TypedUuid R1 = new TypedUuid(IaType.FREEFORM_RULE, "R1");
    private static final TypedUuid R2 = new TypedUuid(IaType.FREEFORM_RULE, "R2");
    /**
     * A constant, which the expected sends below leave out of every token.
     */
    private static final TypedUuid CONSTANT = new TypedUuid(IaType.CONSTANT, "C1");

    private final RecordingTopicManager topicManager = new RecordingTopicManager();
    /**
     * The sender's clock always returns 99, so queued sends carry 99 instead of the change's
     * timestamp of 7.
     */
    private final AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl sender = new AffectedDynamicOfflineInterfaceCalculationMessageSenderImpl(
            topicManager, () -> 99L,
            new FeatureToggleClient(ImmutableList.of(new DynamicOfflineGuidanceFeatureTogglesSpringConfig().unsupportedOfflineFunctionGuidanceToggle())));

    /**
     * Every change carries user-1 and timestamp 7.
     */
    private static IaPostPersistData change(IaPostPersistData.Mode mode, ChangeType changeType, TypedUuid... typedUuids) {
        return new IaPostPersistData(mode, changeType, ImmutableSet.copyOf(typedUuids), "user-1", 7L);
    }

    /**
     * Expected record text: the calculation topic name, a space, then the version-1 token's string
     * form.
     */
    private static String sent(AffectedDynamicOfflineInterfaceMessageType type, String user, Long timestamp, TypedUuid... typedUuids) {
        return AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME + " "
                + AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(type, ImmutableSet.copyOf(typedUuids), user, timestamp);
    }

    @Test
    public void incrementalChangesWaitForALoopWithoutBulkLoadThenUpsertsGoBeforeDeletes() throws Exception {
        sender.performPostPersistAction(change(IaPostPersistData.Mode.INCREMENTAL_UPDATE, ChangeType.upsert, IF, R1, CONSTANT));
        // R1 is upserted and then deleted, while IF and R2 are only upserted.
        sender.performPostPersistAction(change(IaPostPersistData.Mode.INCREMENTAL_UPDATE, ChangeType.delete, R1));
        sender.performPostPersistAction(change(IaPostPersistData.Mode.INCREMENTAL_UPDATE, ChangeType.upsert, R2));
        // A loop that ran a bulk load leaves the queue alone and sends nothing.
        sender.onReplicationLoopFinished(BulkLoadStatus.YES);
        assertTrue(topicManager.sent.isEmpty());

        sender.onReplicationLoopFinished(BulkLoadStatus.NO);

        // The upsert comes first with IF and R2, and R1 appears only in the delete. The constant
        // is dropped.
        assertEquals(Arrays.asList(
                sent(AffectedDynamicOfflineInterfaceMessageType.upsert, "SYSTEM_ADMINISTRATOR_USER0", 99L, IF, R2),
                sent(AffectedDynamicOfflineInterfaceMessageType.delete, "SYSTEM_ADMINISTRATOR_USER0", 99L, R1)), topicManager.sent);
        // Sending empties the queued post-persist data.
        assertTrue(sender.getIaPostPersistDataList().isEmpty());
    }

    @Test
    public void aSynchronousChangeGoesAtOnceAndABulkLoadOrOtherTypesSendNothing() {
        // The bulk-load change sends nothing, and neither does a synchronous upsert of only a
        // constant.
        sender.performPostPersistAction(change(IaPostPersistData.Mode.BULK_LOAD, ChangeType.upsert, IF));
        sender.performPostPersistAction(change(IaPostPersistData.Mode.SYNCHRONOUS_UPDATE, ChangeType.upsert, CONSTANT));
        sender.performPostPersistAction(change(IaPostPersistData.Mode.SYNCHRONOUS_UPDATE, ChangeType.delete, IF, CONSTANT));

        // The synchronous delete goes out at once with just IF, keeping the change's user-1 and 7.
        assertEquals(Arrays.asList(sent(AffectedDynamicOfflineInterfaceMessageType.delete, "user-1", 7L, IF)), topicManager.sent);
    }

    @Test
    public void withTheToggleOffNothingIsSentAndTheQueueIsCleared() throws Exception {
        // The toggle is read from this system property, which is false only while both calls run.
        TestHost.withSetting(TestHost.TOGGLE, "false", () -> {
            sender.performPostPersistAction(change(IaPostPersistData.Mode.INCREMENTAL_UPDATE, ChangeType.upsert, IF));
            sender.onReplicationLoopFinished(BulkLoadStatus.NO);
        });

        assertTrue(topicManager.sent.isEmpty());
        // The queued change is dropped rather than kept for later.
        assertTrue(sender.getIaPostPersistDataList().isEmpty());
    }
}
