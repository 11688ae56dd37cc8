/*
 * Tests the consumer that works out which offline interfaces reach each design object. Some cases
 * run end to end through the example host's commands, and others call a hand-built consumer
 * directly. The end-to-end cases save objects, run a replication loop and read each precedent's
 * entry back as two sets: the offline interfaces that reach it at the bottom level and those that
 * reach it at any level. The direct cases feed upsert tokens straight into processMessages. They
 * record what is passed to design guidance and check the Kafka fetch settings that the consumer
 * writes into its properties.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaTopicManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.offlineguidance.TestHost;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AffectedDynamicOfflineInterfaceCalculationKafkaConsumerTest {

    @Test
    public void savedObjectsAreIndexedAfterALoop() {
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE)) {
            // R1 only feeds local!x, so IF reaches it at some level but not at the bottom level.
            assertEquals("bottom=[] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R1"));
            // R2 is the bottom-level result of a!localVariables, and R3 is reached through R2, so
            // both carry IF at the bottom level.
            assertEquals("bottom=[IF] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R2"));
            assertEquals("bottom=[IF] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R3"));
            // The interface has its own entry, reached at any level but not at the bottom level.
            assertEquals("bottom=[] any=[IF]", host.entry(IaType.INTERFACE, "IF"));
        }
    }

    @Test
    public void aChangedExpressionMovesAndDropsEntries() {
        // IF is rewritten to return rule!R1() directly, so R1 becomes bottom-level. No offline
        // interface reaches R2 or R3 any more, so their entries go, leaving R1 and IF.
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE).run("interface IF offline rule!R1()", "loop")) {
            assertEquals("bottom=[IF] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R1"));
            assertEquals("none", host.entry(IaType.FREEFORM_RULE, "R2"));
            assertEquals("none", host.entry(IaType.FREEFORM_RULE, "R3"));
            assertEquals(2, host.count());
        }
    }

    @Test
    public void anInterfaceTurnedOnlineLeavesEveryEntry() {
        // The same expression saved as online removes all four entries, including the interface's
        // own.
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE)
                .run("interface IF online a!localVariables(local!x: rule!R1(), rule!R2())", "loop")) {
            assertEquals(0, host.count());
        }
    }

    @Test
    public void deletingAnInterfaceEmptiesItsEntriesAndDeletingARuleOnlyItsOwn() {
        // Deleting the only offline interface empties the index.
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE).run("delete IF", "loop")) {
            assertEquals(0, host.count());
        }
        // Deleting R2 removes only R2's entry. R3 keeps its bottom-level entry from IF, so three
        // of the four remain.
        try (TestHost host = new TestHost().run(TestHost.INDEX_ON_SAVE).run("delete R2", "loop")) {
            assertEquals("none", host.entry(IaType.FREEFORM_RULE, "R2"));
            assertEquals("bottom=[IF] any=[IF]", host.entry(IaType.FREEFORM_RULE, "R3"));
            assertEquals(3, host.count());
        }
    }

    @Test
    public void anEntryLeftWithoutBottomLevelCallersByTwoDeletedInterfacesIsRecalculated() {
        // A calls R1 at the bottom level, B calls nothing, and C uses R1 only through a local.
        // After A and B are deleted, R1 has no bottom-level caller left.
        try (TestHost host = new TestHost().run("rule R1 1", "interface A offline rule!R1()", "interface B offline 1",
                "interface C offline a!localVariables(local!x: rule!R1(), 1)", "loop", "delete A", "delete B", "loop")) {
            // R1's entry is recalculated down to C at any level, with an empty bottom-level set.
            assertEquals("bottom=[] any=[C]", host.entry(IaType.FREEFORM_RULE, "R1"));
            // Design guidance gets plain DYNAMIC_OFFLINE for R1, with no reevaluation scope.
            assertEquals(EnumSet.of(DesignGuidanceEnvironment.DYNAMIC_OFFLINE), host.environments(IaType.FREEFORM_RULE, "R1"));
        }
    }

    /**
     * Records the objects of each call; fails each call when asked to.
     */
    private static final class RecordingGuidance extends DesignGuidancePersisterConsumer {
        /**
         * One set of uuids per accept call, kept in call order.
         */
        private final List<Set<String>> calls = new ArrayList<>();
        /**
         * When set, each accept call still records its objects and then throws.
         */
        private boolean failing;

        /**
         * The super constructor gets null for both arguments; only the overridden accept runs in
         * these tests.
         */
        private RecordingGuidance() {
            super(null, null);
        }

        @Override
        public void accept(AffectedObjectsResult affectedObjectsResult) {
            // The objects are recorded before the failure check, so a failing call still appears
            // in calls.
            calls.add(affectedObjectsResult.getAffectedObjects().stream().map(UuidAndTypeQName::getUuid).collect(Collectors.toSet()));
            if (failing) {
                throw new IllegalStateException("design guidance is down");
            }
        }
    }

    /**
     * Builds a version-1 upsert token for the given objects, with user-1 and timestamp 1.
     */
    private static AffectedDynamicOfflineInterfaceCalculationMessageToken upsert(TypedUuid... typedUuids) {
        return AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(AffectedDynamicOfflineInterfaceMessageType.upsert,
                ImmutableSet.copyOf(typedUuids), "user-1", 1L);
    }

    @Test
    public void changedEntriesGoToDesignGuidanceOncePerBatchAndItsFailureIsOnlyLogged() {
        try (TestHost host = new TestHost()) {
            RecordingGuidance guidance = new RecordingGuidance();
            AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler handler = host.bean(AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler.class);
            // The consumer is built by hand so that the recording guidance stands in for the
            // host's persister. The handler, search services, provider and rule repository all
            // come from the host's context.
            AffectedDynamicOfflineInterfaceCalculationKafkaConsumer consumer = new AffectedDynamicOfflineInterfaceCalculationKafkaConsumer(handler,
                    new KafkaTopicManager(ImmutableList.of(new AffectedDynamicOfflineInterfaceCalculationKafkaTopic(handler)), ImmutableList.of()),
                    host.bean(AffectedDynamicOfflineInterfacesSearchService.class), host.bean(DesignObjectSearchService.class),
                    host.bean(LegacyServiceProvider.class), host.bean(RuleRepository.class), guidance);
            DesignObjectStore store = host.bean(DesignObjectStore.class);
            // The store is written directly and no loop runs, so nothing is indexed until
            // processMessages is called.
            store.saveRule("R1", "1");
            store.saveRule("R2", "rule!R3()");
            store.saveRule("R3", "2");
            store.saveInterface("IF", true, "a!localVariables(local!x: rule!R1(), rule!R2())");
            TypedUuid ifUuid = new TypedUuid(IaType.INTERFACE, "IF");

            // Two tokens in one batch give a single accept call covering IF, R1, R2 and R3,
            // because all of them received new entries.
            consumer.processMessages(ImmutableList.of(upsert(new TypedUuid(IaType.FREEFORM_RULE, "R1")), upsert(ifUuid)));
            store.saveInterface("IF", true, "rule!R1()");
            // With IF now returning rule!R1(), the expected set is R1, R2 and R3: R1 moves to
            // bottom-level and the other two are dropped. IF itself is left out.
            consumer.processMessages(ImmutableList.of(upsert(ifUuid)));
            guidance.failing = true;
            store.saveInterface("IF", true, "rule!R2()");

            // Guidance now throws, yet the batch still reports one message processed, and the
            // failed call is still recorded.
            assertEquals(1, consumer.processMessages(ImmutableList.of(upsert(ifUuid))));
            assertEquals(ImmutableList.of(ImmutableSet.of("IF", "R1", "R2", "R3"), ImmutableSet.of("R1", "R2", "R3"),
                    ImmutableSet.of("R1", "R2", "R3")), guidance.calls);
        }
    }

    @Test
    public void consumerPropertiesWaitForAboutThreeTypicalMessages() throws Exception {
        // A bare handler is enough, because only its encoding and the consumer's property override
        // are used.
        AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler handler = new AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler();
        AffectedDynamicOfflineInterfaceCalculationKafkaConsumer consumer = new AffectedDynamicOfflineInterfaceCalculationKafkaConsumer(handler,
                new KafkaTopicManager(ImmutableList.of(new AffectedDynamicOfflineInterfaceCalculationKafkaTopic(handler)), ImmutableList.of()),
                null, null, null, null, null);
        Properties properties = new Properties();

        consumer.overrideConsumerProperties(properties);

        // A typical message is a version-1 upsert of one interface with a random-UUID uuid and
        // user, encoded by the handler.
        int typicalSize = handler.toKafkaMessageValue(AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(
                AffectedDynamicOfflineInterfaceMessageType.upsert, ImmutableSet.of(new TypedUuid(IaType.INTERFACE, UUID.randomUUID().toString())),
                UUID.randomUUID().toString(), 1L)).length;
        // fetch.min.bytes is 4.5 times that encoded length, truncated to an int. For example, a
        // 200-byte message gives 900.
        assertEquals(String.valueOf((int) (typicalSize * 4.5)), properties.getProperty("fetch.min.bytes"));
        assertEquals("2000", properties.getProperty("fetch.max.wait.ms"));
    }
}
