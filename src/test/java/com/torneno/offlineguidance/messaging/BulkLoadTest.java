/*
 * Covers the full rebuild of the affected-interface index from three sides: the host's bulkload
 * command, the loader that requests a rebuild on the bulk-load topic, and the consumer that
 * answers a request by sending every offline interface as one upsert. The consumer gets a lambda
 * sender that records each set or throws, and a clock that reads the mutable now field. Its sleep
 * is overridden to record which source and node hold an in-progress IA bulk load instead of
 * waiting. Failure cases also check the bulk-load exception counter in the Prometheus default
 * registry.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.dl.replicator.ReplicationState;
import com.appian.dl.replicator.Sink;
import com.google.common.collect.ImmutableList;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.features.FeatureToggleClient;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaReplicatorLoopListener.BulkLoadStatus;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.offlineguidance.RecordingTopicManager;
import com.torneno.offlineguidance.TestHost;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesBulkLoader;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.content.ContentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import io.prometheus.client.CollectorRegistry;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class BulkLoadTest {
    /**
     * Full sample name of the bulk-load exception counter, as read back from the default registry.
     */
    private static final String EXCEPTION_COUNT = "affected_dynamic_offline_interface_kafka_abstract_metrics_collector_dynamic_offline_interface_bulk_load_exception_count_total";
    /**
     * Two identical requests per batch, so one batch shows that repeated requests lead to a single
     * send.
     */
    private static final List<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> TWO_REQUESTS = ImmutableList.of(
            AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1(), AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1());

    /**
     * Each set of typed uuids the sender lambda receives, in order.
     */
    private final List<Set<TypedUuid>> sentUpserts = new ArrayList<>();
    /**
     * The consumer's clock in milliseconds. Tests advance it by hand.
     */
    private long now = 1_000_000L;
    /**
     * When set, the sender lambda throws instead of recording.
     */
    private boolean sendFails;

    @Test
    public void aBulkLoadRebuildsTheIndex() {
        // OTHER is online and gets no entry, so the count of 2 is R1 and IF.
        try (TestHost host = new TestHost().run("rule R1 1", "interface IF offline rule!R1()", "interface OTHER online rule!R1()", "bulkload")) {
            assertEquals("bottom=[IF] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R1"));
            assertEquals(2, host.count());
        }
    }

    @Test
    public void theLoaderRequestsAfterAnIaBulkLoadAndOnceOnTheFirstLoopWithAnEmptyIndex() throws Exception {
        try (TestHost host = new TestHost()) {
            RecordingTopicManager topicManager = new RecordingTopicManager();
            AffectedDynamicOfflineInterfacesBulkLoader loader = new AffectedDynamicOfflineInterfacesBulkLoader(
                    host.bean(AffectedDynamicOfflineInterfacesSearchService.class), host.bean(FeatureToggleClient.class), topicManager,
                    LoggerFactory.getLogger(BulkLoadTest.class));
            String request = AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME + " "
                    + AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1();

            // With the toggle off, even an IA bulk load requests nothing.
            TestHost.withSetting(TestHost.TOGGLE, "false", () -> loader.onReplicationLoopFinished(BulkLoadStatus.YES));
            assertEquals(ImmutableList.of(), topicManager.sent);
            // The index is empty, so the first loop without a bulk load sends one request and the
            // second sends none.
            loader.onReplicationLoopFinished(BulkLoadStatus.NO);
            loader.onReplicationLoopFinished(BulkLoadStatus.NO);
            assertEquals(ImmutableList.of(request), topicManager.sent);
            // An IA bulk load sends another request even though one was already sent.
            loader.onReplicationLoopFinished(BulkLoadStatus.YES);
            assertEquals(ImmutableList.of(request, request), topicManager.sent);
        }
        // A host whose index already has entries sends no request on its first loop.
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE)) {
            RecordingTopicManager topicManager = new RecordingTopicManager();
            new AffectedDynamicOfflineInterfacesBulkLoader(host.bean(AffectedDynamicOfflineInterfacesSearchService.class),
                    host.bean(FeatureToggleClient.class), topicManager, LoggerFactory.getLogger(BulkLoadTest.class))
                    .onReplicationLoopFinished(BulkLoadStatus.NO);
            assertEquals(ImmutableList.of(), topicManager.sent);
        }
    }

    private AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer consumer(TestHost host, IaReplicator iaReplicator, List<String> sleeps) {
        // The sender records the upsert set, or throws when sendFails is set. The type, user and
        // timestamp are ignored.
        AffectedDynamicOfflineInterfaceCalculationMessageSender sender = (type, typedUuids, user, timestamp) -> {
            if (sendFails) {
                throw new Exception("Kafka is down");
            }
            sentUpserts.add(typedUuids);
        };
        return new AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer(
                new RecordingTopicManager(host.bean(AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.class)), sender, iaReplicator,
                host.bean(SpringSecurityContext.class), host.bean(LegacyServiceProvider.class), () -> now) {
            @Override
            void sleepDueToInProgressBulkLoad(InProgressBulkLoad bulkLoad) {
                // Records the source key and node name in place of waiting.
                sleeps.add(bulkLoad.sourceKey + " on " + bulkLoad.nodeName);
            }
        };
    }

    @Test
    public void theConsumerSendsEveryOfflineInterfaceAtMostOnceInTwoMinutes() {
        try (TestHost host = new TestHost()) {
            DesignObjectStore store = host.bean(DesignObjectStore.class);
            // Saves 1001 offline interfaces, plus one online interface and one rule that the
            // upsert must leave out.
            for (int i = 0; i < 1001; i++) {
                store.saveInterface("I" + i, true, "1");
            }
            store.saveInterface("ONLINE", false, "1");
            store.saveRule("R1", "1");
            AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer consumer = consumer(host, host.bean(IaReplicator.class), new ArrayList<>());

            // Both requests count as processed, but only one send happens.
            assertEquals(2, consumer.processMessages(TWO_REQUESTS));
            // 119,999 ms is one millisecond short of two minutes, so the second batch still falls
            // inside the window and sends nothing.
            now += 119_999L;
            assertEquals(2, consumer.processMessages(TWO_REQUESTS));

            assertEquals(1, sentUpserts.size());
            // All 1001 offline interfaces go in a single set, and that set holds interfaces only.
            assertEquals(1001, sentUpserts.get(0).size());
            assertEquals(IaType.INTERFACE, sentUpserts.get(0).iterator().next().getType());
            // The shared RULES content filter is left with no subtype and no attributes.
            assertNull(ContentFilter.RULES.getSubtype());
            assertEquals(0, ContentFilter.RULES.getAttribute().length);
        }
    }

    @Test
    public void anIaBulkLoadInProgressHandsTheBatchBack() {
        try (TestHost host = new TestHost().run("interface IF offline 1")) {
            IaReplicator iaReplicator = host.bean(IaReplicator.class);
            // Gives the IA source key a replication state naming node-2 on the first sink.
            iaReplicator.getSinks().iterator().next().setReplicationState(IaReplicator.SOURCE_KEY, new ReplicationState(null, "node-2"));
            List<String> sleeps = new ArrayList<>();

            // The batch is handed back as zero processed, with one recorded sleep naming the
            // source and node, and nothing is sent.
            assertEquals(0, consumer(host, iaReplicator, sleeps).processMessages(TWO_REQUESTS));
            assertEquals(ImmutableList.of(IaReplicator.SOURCE_KEY + " on node-2"), sleeps);
            assertEquals(ImmutableList.of(), sentUpserts);
        }
    }

    @Test
    public void aMissingIaSinkOrAFailingSendFailsTheBatch() {
        try (TestHost host = new TestHost().run("interface IF offline 1")) {
            // A replicator whose only sink is another-sink, so the consumer cannot find the IA
            // sink.
            IaReplicator withoutIaSink = new IaReplicator(host.bean(DesignObjectStore.class), ImmutableList.of(), ImmutableList.of(), "node-1") {
                @Override
                public Collection<Sink> getSinks() {
                    return ImmutableList.of(new Sink("another-sink"));
                }
            };
            assertEquals(AffectedDynamicOfflineInterfaceBulkLoadKafkaConsumer.FAILED_TO_FIND_IA_SINK_ERROR, assertThrows(IllegalStateException.class,
                    () -> consumer(host, withoutIaSink, new ArrayList<>()).processMessages(TWO_REQUESTS)).getMessage());

            // With the sender failing, the batch throws IllegalStateException and the exception
            // counter rises by exactly one.
            sendFails = true;
            double exceptionsBefore = exceptionCount();
            assertThrows(IllegalStateException.class,
                    () -> consumer(host, host.bean(IaReplicator.class), new ArrayList<>()).processMessages(TWO_REQUESTS));
            assertEquals(exceptionsBefore + 1, exceptionCount(), 0);
        }
    }

    private static double exceptionCount() {
        // The Double from the registry is unboxed, so the counter must already be registered or
        // this throws NullPointerException.
        return CollectorRegistry.defaultRegistry.getSampleValue(EXCEPTION_COUNT);
    }
}
