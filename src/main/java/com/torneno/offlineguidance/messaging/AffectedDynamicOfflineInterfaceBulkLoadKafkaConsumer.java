/*
 * Consumes bulk-load request tokens from a Kafka topic and turns each batch into at most one
 * upsert request that covers every current offline-enabled interface. A batch is first checked
 * against a two-minute throttle that reads the last kickoff time. It is then checked against the
 * IA replicator's "designer-objects-ia" sink, where any source without a latest replicated
 * transaction id blocks the batch. A blocked batch sleeps 30 seconds and reports 0 consumed.
 * Otherwise the content service is paged for matching interfaces, one calculation message is sent
 * with their UUIDs, and the kickoff time is stored for the next throttle check.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.rules.interfaces.Interface;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.security.authz.SystemContent;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import static com.torneno.offlineguidance.metrics.AffectedDynamicOfflineInterfaceBulkLoadKafkaMetricsCollector.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR;

public class AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer implements KafkaConsumerProcessor<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> {
    /**
     * Consumer group name passed to the topic manager when this instance registers itself in the
     * constructor.
     */
    public static final String DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_CONSUMER_GROUP = "DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_CONSUMER_GROUP";

    /**
     * Thrown by getIaSink when it's unable to find an IA sink with the expected key.
     */
    static final String FAILED_TO_FIND_IA_SINK_ERROR = "Failed to find a Sink in the IaReplicator with the expected key";

    private final Logger LOG = Logger.getLogger(AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer.class);

    /**
     * 30,000 ms. The consumer thread blocks for this long before a blocked batch is reported as
     * unconsumed.
     */
    private static final long MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Minimum time between two bulk load kickoffs; requests arriving sooner are ignored.
     */
    static final long MINIMUM_MILLIS_BETWEEN_BULK_LOADS = TimeUnit.MINUTES.toMillis(2L);

    /**
     * Batch size used when paging through interfaces from the content service.
     */
    static final int BATCH_SIZE_TO_QUERY = 1000;
    private final AffectedDynamicOfflineInterfaceCalculationMessageSender messageSender;
    private final IaReplicator iaReplicator;
    private final SpringSecurityContext springSecurityContext;
    private final LegacyServiceProvider legacyServiceProvider;
    /**
     * In the Spring wiring this is System::currentTimeMillis. It feeds both the throttle check and
     * the timestamp sent with the calculation message.
     */
    private final Supplier<Long> currentTimeProvider;

    /**
     * Epoch millis of the last bulk load that actually sent a message. It is updated only in
     * processMessagesInternal, and only when at least one interface was found.
     */
    private long lastDOBulkLoadKickoffTime;

    /**
     * Holds the node and source key of a blocking replication, used only for the sleep log
     * message.
     */
    static class InProgressBulkLoad {
        public final String nodeName;
        public final String sourceKey;

        public InProgressBulkLoad(String nodeName, String sourceKey) {

            this.nodeName = nodeName;
            this.sourceKey = sourceKey;
        }
    }

    public AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer(KafkaTopicManager kafkaTopicManager,
                                                                AffectedDynamicOfflineInterfaceCalculationMessageSender messageSender,
                                                                IaReplicator iaReplicator,
                                                                SpringSecurityContext springSecurityContext,
                                                                LegacyServiceProvider legacyServiceProvider,
                                                                Supplier<Long> currentTimeProvider) {
        this.messageSender = messageSender;
        this.iaReplicator = iaReplicator;
        this.springSecurityContext = springSecurityContext;
        this.legacyServiceProvider = legacyServiceProvider;

        // Starting at 0 means the first request is not throttled, since the current epoch millis
        // minus 0 is far more than 120,000.
        this.lastDOBulkLoadKickoffTime = 0;

        this.currentTimeProvider = currentTimeProvider;

        // Every field is assigned before this object is handed to the topic manager, so the
        // registered processor is fully initialised.
        kafkaTopicManager.registerQueueConsumer(AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME,
                AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME,
                10,
                () -> 100L,
                () -> (double) TimeUnit.SECONDS.toMillis(1L),
                DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR,
                this,
                DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_CONSUMER_GROUP
        );
    }

    @Override
    public int processMessages(List<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> messages) {
        // Admin context covers the content query and the message send. The returned count passes
        // straight back to the topic manager.
        int numConsumedMessages = springSecurityContext.runAsAdmin(() -> processMessagesInternal(messages.size()));
        LOG.info(String.format("Handled %d request(s) to bulk load AffectedDynamicOfflineInterfaces data", numConsumedMessages));
        return numConsumedMessages;
    }

    /**
     * Implementation of processMessages.
     * @param numMessages number of consumed `AffectedDynamicOfflineInterfaceBulkLoadMessageToken` messages to return
     *                    back to KafkaTopicManager
     * @return number of consumed messages
     */
    int processMessagesInternal(int numMessages) {
        // Only the batch size matters, not the tokens themselves. For example, 5 tokens in one
        // batch cause at most one bulk load and return 5.
        LOG.info(String.format("Starting to handle %d request(s) to bulk load dynamic offline interface data", numMessages));

        // skip if a bulk load was kicked off too recently
        if (isThrottled()) {
            // Throttled tokens count as consumed, so they are discarded rather than redelivered.
            return numMessages;
        }

        // This check runs only after the throttle check, so a throttled batch never sleeps.
        InProgressBulkLoad inProgressBulkLoad = findFirstInProgressBulkLoad();
        if (inProgressBulkLoad != null) {
            sleepDueToInProgressBulkLoad(inProgressBulkLoad);

            // report nothing consumed so that the requests are retried
            LOG.info("Returning control to Kafka after sleeping so that bulk load requests are retried");
            return 0;
        }

        Set<String> doEnabledInterfaces = getAllDynamicOfflineInterfaceUuids();
        // With no matching interfaces, no message is sent and the kickoff time is left unchanged,
        // so the next request is not throttled.
        if (doEnabledInterfaces.size() > 0) {
            sendDynamicOfflineInterfaceCalculationMessages(doEnabledInterfaces);
            // Set only after a successful send. If the send throws, the exception leaves this
            // method and the time stays as it was.
            lastDOBulkLoadKickoffTime = currentTimeProvider.get();
        }

        return numMessages;
    }

    private Sink getIaSink(IaReplicator iaReplicator) {
        // Looks for the sink keyed "designer-objects-ia". If none exists, the
        // IllegalStateException propagates out of processMessages.
        return iaReplicator.getSinks().stream()
                .filter(sink -> "designer-objects-ia".equals(sink.getKey()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(FAILED_TO_FIND_IA_SINK_ERROR));
    }

    // finds the first IA bulk load in progress and returns (nodeName, sourceKey) if such a bulk load is in progress. Else returns null.
    InProgressBulkLoad findFirstInProgressBulkLoad() {
        Sink iaSink = getIaSink(iaReplicator);
        for (String sourceKey : iaReplicator.getSourceKeys()) {
            ReplicationState replicationState = iaSink.getReplicationState(sourceKey);
            // A null state means this source has no state on the sink, and it is skipped. A state
            // with no latest replicated transaction id counts as in progress, and the first such
            // source in getSourceKeys order wins.
            if(replicationState != null && replicationState.getLatestReplicatedTxnId() == null) {
                return new InProgressBulkLoad(replicationState.getReplicatingServer(), sourceKey);
            }
        }

        return null;
    }

    /**
     * Scans all dynamic offline interfaces to find their UUIDs.
     * @return set of all UUIDs for dynamic offline interfaces
     */
    Set<String> getAllDynamicOfflineInterfaceUuids() {
        ContentService contentService = legacyServiceProvider.getContentService();
        // the interface type
        final int subtype = 6;

        // Rules-type content, narrowed below by subtype and the offlineEnabled attribute.
        ContentFilter contentFilter = new ContentFilter(ContentFilter.RULES);
        contentFilter.setSubtype(subtype);
        // ONLY Dynamic Offline Interfaces
        contentFilter.setAttribute(new ContentFilter.KeyValue[] {
            new ContentFilter.KeyValue("offlineEnabled", true)
        });

        try {
            // The set removes duplicate UUIDs that could appear across pages.
            Set<String> dynamicOfflineInterfaces = new HashSet<>();
            int startIndex = 0;
            ResultPage resultPage;
            do {
                // Each call fetches up to 1000 items starting at startIndex, sorted by id
                // ascending, under the rules root folder.
                resultPage = contentService.getViewablePaging(getRootContentFolderId(), contentFilter, startIndex,
                    BATCH_SIZE_TO_QUERY, ContentConstants.COLUMN_ID, Constants.SORT_ORDER_ASCENDING);
                Object[] results = resultPage.getResults();
                for (Object object : results) {
                    Interface doInterface = (Interface) object;
                    // Only current versions are kept. Other versions are skipped but still counted
                    // when startIndex advances.
                    if (ContentConstants.VERSION_CURRENT.equals(doInterface.getVersionId())) {
                        dynamicOfflineInterfaces.add(doInterface.getUuid());
                    }
                }
                // Advances by the raw page length. Paging stops on a page shorter than 1000: 2500
                // items take pages of 1000, 1000 and 500, while exactly 2000 needs a third, empty
                // call.
                startIndex += results.length;
            } while (resultPage.getResults().length == BATCH_SIZE_TO_QUERY);

            return dynamicOfflineInterfaces;
        }
        catch (InvalidContentException | InvalidTypeMaskException e) {
            // The failure is counted in metrics before being rethrown unchecked.
            DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR.incrementDynamicOfflineInterfaceBulkLoadExceptions();
            throw new IllegalStateException("Failed to fetch dynamic offline interfaces", e);

        }
    }

    /**
     * Root folder for every page query in getAllDynamicOfflineInterfaceUuids.
     */
    Long getRootContentFolderId() {
        return SystemContent.RULES_ROOT_FOLDER.getContentId();
    }

    void sendDynamicOfflineInterfaceCalculationMessages(Set<String> dynamicOfflineInterfaceUuids) {
        try {
            LOG.info(String.format("Starting to bulk load of %d dynamic offline enabled interfaces", dynamicOfflineInterfaceUuids.size()));
            // Each UUID is tagged as an INTERFACE for the message sender.
            Set<TypedUuid> doTypedUuids = dynamicOfflineInterfaceUuids.stream()
                    .map(uuid -> new TypedUuid(IaType.INTERFACE, uuid))
                    .collect(Collectors.toSet());
            // All UUIDs go in one upsert message, attributed to the fixed system administrator
            // user id and stamped with the current provider time.
            messageSender.calculateAffectedDynamicOfflineInterfaces(AffectedDynamicOfflineInterfaceMessageType.upsert,
                doTypedUuids,
                "SYSTEM_ADMINISTRATOR_USER0",
                currentTimeProvider.get());
        }
        catch (Exception e) {
            DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR.incrementDynamicOfflineInterfaceBulkLoadExceptions();
            throw new IllegalStateException("Failed to request Affected Dynamic offline interface recalculation", e);
        }
    }

    void sleepDueToInProgressBulkLoad(InProgressBulkLoad bulkLoad) {
        try {
            LOG.info(String.format("Sleeping for %1$d msec before triggering dynamic offline interface bulk load, due to an in-progress IA bulk load from source \"%2$s\" on node \"%3$s\".",
                    MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS,
                    bulkLoad.sourceKey,
                    bulkLoad.nodeName));
            // Blocks the calling consumer thread for the whole interval.
            Thread.sleep(MILLIS_TO_SLEEP_WHEN_IA_BULK_LOAD_IS_IN_PROGRESS);
        }
        catch (InterruptedException e) {
            // An interrupt is counted and turned into an IllegalStateException, which ends this
            // batch.
            DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_KAFKA_METRICS_COLLECTOR.incrementDynamicOfflineInterfaceBulkLoadExceptions();
            throw new IllegalStateException("Got interrupted while waiting during a bulk load", e);
        }
    }

    boolean isThrottled() {
        long timeNow = currentTimeProvider.get();
        // Example: now is 1,000,000 and the last kickoff was 950,000. The gap of 50,000 is below
        // 120,000, so the request is throttled.
        long millisSinceLastBulkLoadKickoff = timeNow - lastDOBulkLoadKickoffTime;
        if (millisSinceLastBulkLoadKickoff < MINIMUM_MILLIS_BETWEEN_BULK_LOADS) {
            LOG.info(String.format("Ignoring/throttling a request to start offline interface bulk load because we" +
                            " previously started one less than %d msec ago.",
                    MINIMUM_MILLIS_BETWEEN_BULK_LOADS));
            return true;
        }

        return false;
    }

    /**
     * Read-only access to the kickoff time set in processMessagesInternal.
     */
    long getLastDOBulkLoadKickoffTime()
    {
        return lastDOBulkLoadKickoffTime;
    }

    @Override
    public void onDeadLetteringDataItems(List<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> dataItems) {
        // Only logs the count; dead-lettered tokens trigger no bulk load.
        LOG.warn(String.format("Affected Dynamic Offline Interfaces Bulk Load Topic: Failed to process messages and is committing %d messages to unblock the queue", dataItems.size()));
    }

    @Override
    public Class<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> getSupportedMessageType() {
        return AffectedDynamicOfflineInterfaceBulkLoadMessageToken.class;
    }
}
