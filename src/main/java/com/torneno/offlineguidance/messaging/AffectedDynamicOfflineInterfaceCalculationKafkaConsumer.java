/*
 * Keeps a search index of dependency entries current from a Kafka topic. Each entry is keyed by a
 * rule or interface and lists the offline interfaces that depend on it, both at the bottom level
 * and at any level. processMessages skips repeated tokens and sends each remaining token, by
 * message type, to upsertAction or deleteAction. One shared set is passed through every helper to
 * collect the objects whose design guidance must be recomputed. Upserts prune entries an interface
 * no longer reaches, add it to entries of its current precedents and create missing entries.
 * Deletes strip removed interfaces from entries and drop the deleted objects' own entries, and
 * after the whole batch the collected interfaces and freeform rules go once to the guidance
 * persister.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.offlineguidance.metrics.AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfaces;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;
import com.torneno.offlineguidance.utils.AffectedOfflineInterfaceUtils;
import com.torneno.rules.interfaces.Interface;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class AffectedDynamicOfflineInterfaceCalculationKafkaConsumer implements
		KafkaConsumerProcessor<AffectedDynamicOfflineInterfaceCalculationMessageToken> {

	private final Logger LOGGER = Logger.getLogger(AffectedDynamicOfflineInterfaceCalculationKafkaConsumer.class);

	/**
	 * Used only in overrideConsumerProperties, together with a 1.5 margin, to size
	 * fetch.min.bytes.
	 */
	private static final Long EXPECTED_NUMBER_OF_SEQUENTIAL_UPDATE_CALLS = 3L;
	/**
	 * Passed as fetch.max.wait.ms, so a fetch waits at most this many milliseconds for enough
	 * bytes.
	 */
	private static final Long MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS = 2000L;
	/**
	 * Consumer group name handed to registerQueueConsumer in the constructor.
	 */
	public static final String AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_CONSUMER_GROUP = "AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_CONSUMER_GROUP";

	private final AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler messageHandler;
	private final AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService;
	private final DesignObjectSearchService designObjectSearchService;
	private final LegacyServiceProvider legacyServiceProvider;
	private final RuleRepository ruleRepository;
	private final DesignGuidancePersisterConsumer designGuidancePersisterConsumer;

	public AffectedDynamicOfflineInterfaceCalculationKafkaConsumer(AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler kafkaMessageHandler,
		KafkaTopicManager kafkaTopicManager, AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService,
		DesignObjectSearchService designObjectSearchService, LegacyServiceProvider legacyServiceProvider, RuleRepository ruleRepository,
		DesignGuidancePersisterConsumer designGuidancePersisterConsumer) {
		this.messageHandler = kafkaMessageHandler;
		// Registers this instance with the topic manager, using the topic name for both name
		// arguments, the shared metrics collector and the group name above.
		kafkaTopicManager.registerQueueConsumer(AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME,
				AffectedDynamicOfflineInterfaceCalculationKafkaTopic.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_TOPIC_NAME, 10, () -> 100L,
				() -> (double) TimeUnit.SECONDS.toMillis(3L),
				AffectedDynamicOfflineInterfaceCalculationKafkaMetricsCollector.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_KAFKA_METRICS_COLLECTOR, this,
				AFFECTED_DYNAMIC_OFFLINE_INTERFACE_CALCULATION_CONSUMER_GROUP);
		this.affectedDynamicOfflineInterfacesSearchService = affectedDynamicOfflineInterfacesSearchService;
		this.designObjectSearchService = designObjectSearchService;
		this.legacyServiceProvider = legacyServiceProvider;
		this.ruleRepository = ruleRepository;
		this.designGuidancePersisterConsumer = designGuidancePersisterConsumer;
	}

	/**
	 * Handles one polled batch by applying tokens to the index in list order, then running
	 * guidance recalculation once over everything the batch queued. The return value is the full
	 * batch size, so tokens skipped as repeats below are still counted.
	 */
	@Override
	public int processMessages(List<AffectedDynamicOfflineInterfaceCalculationMessageToken> messages) {
		writeToDebugLogIfEnabled(() -> "Affected Dynamic Offline Interface Calculation Kafka consumer has called processMessages() with "
				+ messages.size() + " messages");
		Set<AffectedDynamicOfflineInterfaceCalculationMessageToken> processedMessages = new HashSet<>();
		Set<TypedUuid> objectsToRecalculateGuidanceFor = new HashSet<>();
		for (AffectedDynamicOfflineInterfaceCalculationMessageToken message : messages) {
			// A token is skipped when a token already kept from this batch matches it apart from
			// its timestamp. The check scans every kept token, so n distinct tokens cost about n
			// squared comparisons.
			if (processedMessages.stream()
					.anyMatch(processedMessage -> processedMessage.equalsWithoutTimestamp(message))) {
				continue;
			}
			processedMessages.add(message);
			Set<TypedUuid> objectTypedUuids = message.getObjectTypedUuidSet();
			AffectedDynamicOfflineInterfaceMessageType messageType = message.getMessageType();

			if (LOGGER.isDebugEnabled()) {
				writeToDebugLogIfEnabled(() -> "Processing design object changes (" + messageType
						+ ") for these design objects: " + objectTypedUuids);
			}
			// Every helper below adds to objectsToRecalculateGuidanceFor, so one set gathers the
			// objects from all tokens of the batch.
			modifyAffectedDynamicOfflineInterfaceIndex(objectTypedUuids, messageType, objectsToRecalculateGuidanceFor);
		}
		// Runs after the loop, so an object queued by several tokens is recalculated once.
		recalculateDesignGuidance(objectsToRecalculateGuidanceFor);
		return messages.size();
	}

	/**
	 * Keeps only INTERFACE and FREEFORM_RULE objects and converts them to qname plus UUID pairs
	 * for a complete result. Other types queued by the index updates are dropped, and an empty
	 * selection leads to no persister call. A persister failure is logged and swallowed, so the
	 * batch still counts as processed and the index writes already made stay.
	 */
	private void recalculateDesignGuidance(Set<TypedUuid> objectsToRecalculateGuidanceFor) {
		ImmutableSet<UuidAndTypeQName> uuidAndTypeQNames = objectsToRecalculateGuidanceFor.stream()
				.filter(
						typedUuid -> typedUuid.getType().equals(IaType.INTERFACE) || typedUuid.getType().equals(IaType.FREEFORM_RULE))
				.map(typedUuid -> new UuidAndTypeQName(typedUuid.getType().getQname(), typedUuid.getUuid()))
				.collect(ImmutableSet.toImmutableSet());
		AffectedObjectsResult affectedObjectsResult = AffectedObjectsResult.completeResult(uuidAndTypeQNames);
		if (!affectedObjectsResult.getAffectedObjects().isEmpty()) {
			try {
				designGuidancePersisterConsumer.accept(affectedObjectsResult);
			} catch (Exception e) {
				LOGGER.error("Could not recalculate guidance after affected dynamic offline interface calculation", e);
			}
		}
	}

	/**
	 * Only logs the count; the items are neither inspected nor retried here.
	 */
	@Override
	public void onDeadLetteringDataItems(List<AffectedDynamicOfflineInterfaceCalculationMessageToken> dataItems) {
		LOGGER.warn("AffectedDynamicOfflineInterface Calculation Topic: Failed to process messages and is committing " + dataItems.size() + " messages to unblock the queue");
	}

	@Override
	public Class<AffectedDynamicOfflineInterfaceCalculationMessageToken> getSupportedMessageType() {
		return AffectedDynamicOfflineInterfaceCalculationMessageToken.class;
	}

	/**
	 * Dispatches on the token type; a type other than upsert or delete falls through the switch
	 * and changes nothing.
	 */
	void modifyAffectedDynamicOfflineInterfaceIndex(Set<TypedUuid> typedUuidSet,
			AffectedDynamicOfflineInterfaceMessageType messageType,
			Set<TypedUuid> objectsToRecalculateGuidanceFor) {
		switch (messageType) {
			case upsert:
				upsertAction(typedUuidSet, objectsToRecalculateGuidanceFor);
				break;
			case delete:
				deleteAction(typedUuidSet, objectsToRecalculateGuidanceFor);
				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////upsert handling/////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////

	void upsertAction(Set<TypedUuid> typedUuidSet, Set<TypedUuid> objectsToRecalculate) {
		Set<String> changedDOInterfaceUuids = getDynamicOfflineInterfaceUuidsFromTypedUuidSet(typedUuidSet);
		Set<AffectedDynamicOfflineInterfaces> affectedDOInterfaceSet = affectedDynamicOfflineInterfacesSearchService
				.getEntriesGivenPrecedentTypedUuids(typedUuidSet);
		Set<String> affectedDOInterfaceUuids = getAffectedDynamicOfflineInterfaceUuids(affectedDOInterfaceSet);

		Set<String> disabledDoInterfaceUuids = removeDisabledDynamicOfflineInterfaces(typedUuidSet,
				changedDOInterfaceUuids, affectedDOInterfaceUuids, objectsToRecalculate);
		// Dropping the disabled interfaces here keeps updateAffectedDynamicOfflineInterfaces from
		// adding them back to the entries just cleaned.
		affectedDOInterfaceUuids.removeAll(disabledDoInterfaceUuids);

		Set<String> affectedDynamicOfflineInterfaceUuidsFromObjectUpsert = Sets.union(changedDOInterfaceUuids,
				affectedDOInterfaceUuids);
		if (!affectedDynamicOfflineInterfaceUuidsFromObjectUpsert.isEmpty()) {
			updateAffectedDynamicOfflineInterfaces(affectedDynamicOfflineInterfaceUuidsFromObjectUpsert, objectsToRecalculate);
		}
	}

	/**
	 * Reads the current version of each INTERFACE object inside
	 * SpringSecurityContextHelper.runAsAdmin and returns the UUIDs whose interface has offline
	 * enabled; other types are skipped. A lookup failing with an invalid content, invalid version
	 * or privilege error is logged and leaves that UUID out, so downstream it is treated as not
	 * enabled.
	 */
	private Set<String> getDynamicOfflineInterfaceUuidsFromTypedUuidSet(Set<TypedUuid> typedUuidSet) {
		Set<String> offlineEnabledInterfaceUuids = new HashSet<>();

		return SpringSecurityContextHelper.runAsAdmin(() -> {
			ContentService contentService = legacyServiceProvider.getContentService();
			for (TypedUuid typedUuid : typedUuidSet) {
				if (!typedUuid.getType().equals(IaType.INTERFACE)) {
					continue;
				}

				try {
					Interface interfaceObject = (Interface) contentService.getVersion(typedUuid.getUuid(),
							ContentConstants.VERSION_CURRENT);
					if (interfaceObject.getOfflineEnabled()) {
						offlineEnabledInterfaceUuids.add(typedUuid.getUuid());
					}
				} catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
					LOGGER.warn("Unexpected error when getting interface object to update AffectedDynamicOfflineInterfaces", e);
				}
			}

			return offlineEnabledInterfaceUuids;
		});
	}

	private Set<String> getAffectedDynamicOfflineInterfaceUuids(
			Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces) {
		// Flattens the any-level interface UUID sets of the given entries into one set, merging
		// repeats across entries.
		return affectedDynamicOfflineInterfaces.stream()
				.map(AffectedDynamicOfflineInterfaces::getAffectedDynamicOfflineInterfaceUuidsAtAnyLevel)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private Set<String> removeDisabledDynamicOfflineInterfaces(Set<TypedUuid> changedTypedUuids,
			Set<String> offlineEnabledInterfaceUuids,
			Set<String> affectedOfflineInterfaceUuidsFromES, Set<TypedUuid> objectsToRecalculate) {
		// A changed INTERFACE counts as disabled when it is absent from the enabled set yet
		// appears among the interfaces the index lists for the changed objects.
		Set<String> disabledDynamicOfflineInterfaces = changedTypedUuids.stream()
				.filter(typedUuid -> typedUuid.getType().equals(IaType.INTERFACE))
				.map(TypedUuid::getUuid)
				.filter(uuid -> !offlineEnabledInterfaceUuids.contains(uuid)
						&& affectedOfflineInterfaceUuidsFromES.contains(uuid))
				.collect(Collectors.toSet());

		// No index query is made when nothing was disabled.
		if (disabledDynamicOfflineInterfaces.isEmpty()) {
			return Collections.emptySet();
		}

		Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces = affectedDynamicOfflineInterfacesSearchService
				.getEntriesGivenDependentOfflineInterfaceUuids(disabledDynamicOfflineInterfaces);
		// The empty first argument means no entry takes the bottom-only pass; every entry listing
		// a disabled interface at any level loses it.
		deleteAffectedInterfacesFromEntries(Sets.newHashSet(), affectedDynamicOfflineInterfaces,
				disabledDynamicOfflineInterfaces, objectsToRecalculate);
		return disabledDynamicOfflineInterfaces;
	}

	/**
	 * Updates all precedents of an Offline Interface's rulesAndFunctions and updates AffectedDynamicOfflineInterface
	 * Index when upserting the Offline Interface.
	 *
	 * @param affectedDynamicOfflineInterfaceUuids UUIDs of Offline Interfaces either directly updated or indirectly
	 * 											   affected.
	 */
	void updateAffectedDynamicOfflineInterfaces(Set<String> affectedDynamicOfflineInterfaceUuids, Set<TypedUuid> objectsToRecalculate) {
		// Rebuilds each interface in turn in three steps. First it is stripped from entries it no
		// longer reaches, then added to existing entries of its current precedents, then entries
		// are created for precedents that have none.
		for (String interfaceUuid : affectedDynamicOfflineInterfaceUuids) {
			// The returned list has two elements: index 0 holds the precedents called from the
			// interface's bottom level, and index 1 those reached at any level.
			List<Set<TypedUuid>> precedentsCalledFromBottomAndAnyLevelFromIA =
				AffectedOfflineInterfaceUtils.getBottomLevelAndAllRuleAndInterfacePrecedents(interfaceUuid, designObjectSearchService, ruleRepository);

			Set<TypedUuid> precedentsCalledFromBottomLevelIA = precedentsCalledFromBottomAndAnyLevelFromIA.get(0);
			Set<TypedUuid> precedentsCalledFromAnyLevelIA = precedentsCalledFromBottomAndAnyLevelFromIA.get(1);

			deleteAffectedDynamicOfflineInterfaceEntries(interfaceUuid, precedentsCalledFromBottomLevelIA,
					precedentsCalledFromAnyLevelIA, objectsToRecalculate);

			Set<AffectedDynamicOfflineInterfaces> existingESEntriesForDependentsCallingFromBottomLevel =
				affectedDynamicOfflineInterfacesSearchService.getEntriesGivenPrecedentTypedUuids(precedentsCalledFromBottomLevelIA);
			Set<AffectedDynamicOfflineInterfaces> existingESEntriesForDependentsCallingFromAnyLevel =
				affectedDynamicOfflineInterfacesSearchService.getEntriesGivenPrecedentTypedUuids(precedentsCalledFromAnyLevelIA);

			// Entries found for bottom-level precedents get the interface as a bottom-level
			// caller, and entries found only through any-level precedents get it as an any-level
			// caller. The difference depends on the entries' equality, so an entry returned by
			// both queries goes only through the bottom-level path.
			updateAffectedDynamicOfflineInterfaceEntries(
				existingESEntriesForDependentsCallingFromBottomLevel,
				new HashSet<>(Sets.difference(existingESEntriesForDependentsCallingFromAnyLevel,
					existingESEntriesForDependentsCallingFromBottomLevel)),
					interfaceUuid, objectsToRecalculate);

			// Existing any-level entries are passed so that only precedents without an entry get a
			// new one.
			createAffectedDynamicOfflineInterfaceEntries(existingESEntriesForDependentsCallingFromAnyLevel,
					precedentsCalledFromBottomLevelIA, precedentsCalledFromAnyLevelIA, interfaceUuid, objectsToRecalculate);
		}
	}

	/**
	 * Removes an Offline Interface from the index entries of precedents it no longer calls.
	 *
	 * @param interfaceUuid  										UUID of Offline Interface being updated
	 * @param ruleAndInterfacePrecedentsCalledFromBottomLevelFromIA TypedUUIDs of precedents called from bottom level of
	 *                                                              Offline Interface
	 * @param ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA    TypedUUIDs of precedents called from any level of
	 *                                                              Offline Interface
	 */
	private void deleteAffectedDynamicOfflineInterfaceEntries(String interfaceUuid,
			Set<TypedUuid> ruleAndInterfacePrecedentsCalledFromBottomLevelFromIA,
			Set<TypedUuid> ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA,
			Set<TypedUuid> objectsToRecalculate) {
		// Loads every entry that lists the interface at any level, then narrows to those that also
		// list it at bottom level.
		Set<AffectedDynamicOfflineInterfaces> ruleAndInterfacePrecedentsCalledFromAnyLevelFromAffectedDynamicOfflineInterfacesIndex = affectedDynamicOfflineInterfacesSearchService
				.getEntriesGivenDependentOfflineInterfaceUuids(Collections.singleton(interfaceUuid));

		Set<AffectedDynamicOfflineInterfaces> ruleAndInterfacePrecedentsCalledFromBottomLevelFromAffectedDynamicOfflineInterfacesIndex = ruleAndInterfacePrecedentsCalledFromAnyLevelFromAffectedDynamicOfflineInterfacesIndex
				.stream().filter(entry -> entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().contains(interfaceUuid))
				.collect(Collectors.toSet());

		// An entry is outdated at any level when its object is no longer among the interface's
		// any-level precedents, and the interface is then removed from it entirely.
		Set<AffectedDynamicOfflineInterfaces> outdatedRuleAndInterfacePrecedentsCalledFromAnyLevel = ruleAndInterfacePrecedentsCalledFromAnyLevelFromAffectedDynamicOfflineInterfacesIndex
				.stream()
				.filter(affectedDynamicOfflineInterfaces -> !ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA
						.contains(affectedDynamicOfflineInterfaces.getTypedUuid()))
				.collect(Collectors.toSet());

		// Bottom-level outdated means still listed as a bottom caller but no longer a bottom
		// precedent. Entries already outdated at any level are excluded, so each entry takes one
		// removal path. Example: rule R moved from a direct call to a nested one stays any-level
		// and only loses its bottom-level listing.
		Set<AffectedDynamicOfflineInterfaces> outdatedRuleAndInterfacePrecedentsCalledFromBottomLevel = ruleAndInterfacePrecedentsCalledFromBottomLevelFromAffectedDynamicOfflineInterfacesIndex
				.stream()
				.filter(affectedDynamicOfflineInterfaces -> !ruleAndInterfacePrecedentsCalledFromBottomLevelFromIA
						.contains(affectedDynamicOfflineInterfaces.getTypedUuid()))
				.filter(affectedDynamicOfflineInterfaces -> !outdatedRuleAndInterfacePrecedentsCalledFromAnyLevel.contains(affectedDynamicOfflineInterfaces))
				.collect(Collectors.toSet());

		// No removal or index write happens when nothing is outdated.
		if (!outdatedRuleAndInterfacePrecedentsCalledFromBottomLevel.isEmpty()
				|| !outdatedRuleAndInterfacePrecedentsCalledFromAnyLevel.isEmpty()) {
			deleteAffectedInterfacesFromEntries(outdatedRuleAndInterfacePrecedentsCalledFromBottomLevel,
					outdatedRuleAndInterfacePrecedentsCalledFromAnyLevel, Collections.singleton(interfaceUuid), objectsToRecalculate);
		}
	}

	/**
	 * Removes the given interface UUIDs from two groups of entries and writes the results back.
	 * Bottom-level entries lose only their bottom-level listing and are queued whenever that
	 * listing ends up empty. Any-level entries lose the interfaces through
	 * removeAffectedDynamicOfflineInterfaceUuids. Every touched entry left with an empty any-level
	 * set is then deleted from the index and queued, and the rest are upserted.
	 */
	private void deleteAffectedInterfacesFromEntries(Set<AffectedDynamicOfflineInterfaces> entriesToDeleteCalledFromBottomLevel,
			Set<AffectedDynamicOfflineInterfaces> entriesToDeleteCalledFromAnyLevel,
			Set<String> deletedDynamicOfflineInterfaceUuids, Set<TypedUuid> objectsToRecalculate) {
		entriesToDeleteCalledFromBottomLevel.forEach(entry -> {
			entry.removeAffectedDynamicOfflineInterfaceUuidsAtBottomLevel(deletedDynamicOfflineInterfaceUuids);
			if (entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().isEmpty()) {
				objectsToRecalculate.add(entry.getTypedUuid());
			}
		});
		entriesToDeleteCalledFromAnyLevel.forEach(entry -> {
			// An entry is queued only when it has bottom-level callers and all of them are among the
			// removed interfaces. The check runs before the removal below.
			if (!entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().isEmpty()
					&& deletedDynamicOfflineInterfaceUuids.containsAll(entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel())) {
				objectsToRecalculate.add(entry.getTypedUuid());
			}
			entry.removeAffectedDynamicOfflineInterfaceUuids(deletedDynamicOfflineInterfaceUuids);
		});

		// Sets.union is a view over both groups, so an entry present in both is partitioned once.
		Set<AffectedDynamicOfflineInterfaces> entries = Sets.union(entriesToDeleteCalledFromBottomLevel, entriesToDeleteCalledFromAnyLevel);

		// partitioningBy always yields both the true and false keys, so neither get below returns
		// null.
		Map<Boolean, Set<AffectedDynamicOfflineInterfaces>> isEmptyToAffectedInterfaceMap = entries.stream()
				.collect(Collectors.partitioningBy(affectedDynamicOfflineInterface -> affectedDynamicOfflineInterface.getAffectedDynamicOfflineInterfaceUuidsAtAnyLevel()
						.isEmpty(), Collectors.toSet()));
		Set<AffectedDynamicOfflineInterfaces> entriesWithNoAffectedInterfaces = isEmptyToAffectedInterfaceMap.get(true);
		Set<AffectedDynamicOfflineInterfaces> entriesWithOneOrMoreAffectedInterfaces = isEmptyToAffectedInterfaceMap.get(false);
		if (!entriesWithNoAffectedInterfaces.isEmpty()) {
			// Entries with no remaining callers are removed from the index, and their objects are
			// queued because their guidance context changed.
			affectedDynamicOfflineInterfacesSearchService.deleteAffectedDynamicOfflineInterfaces(entriesWithNoAffectedInterfaces);
			objectsToRecalculate.addAll(entriesWithNoAffectedInterfaces.stream().map(AffectedDynamicOfflineInterfaces::getTypedUuid).collect(
					Collectors.toSet()));
		}
		if (!entriesWithOneOrMoreAffectedInterfaces.isEmpty()) {
			affectedDynamicOfflineInterfacesSearchService.upsertAffectedDynamicOfflineInterfaces(entriesWithOneOrMoreAffectedInterfaces);
		}
	}

	/**
	 * Adds the interface as an any-level caller to the second group and as a bottom-level caller
	 * to the first, then upserts both groups in one call. A bottom-level entry is queued only when
	 * it had no bottom-level caller before this addition, that is, when it gains its first one.
	 */
	private void updateAffectedDynamicOfflineInterfaceEntries(
		Set<AffectedDynamicOfflineInterfaces> entriesToUpdateDependentsCallFromBottomLevel,
		Set<AffectedDynamicOfflineInterfaces> entriesToUpdateDependentsCallFromAnyLevel, String interfaceUuid, Set<TypedUuid> objectsToRecalculate) {

		if (!entriesToUpdateDependentsCallFromAnyLevel.isEmpty()) {
			entriesToUpdateDependentsCallFromAnyLevel.forEach(affected -> affected.addAffectedDynamicOfflineInterfaceUuid(interfaceUuid));
		}

		if (!entriesToUpdateDependentsCallFromBottomLevel.isEmpty()) {
			entriesToUpdateDependentsCallFromBottomLevel.forEach(affected -> {
				if (affected.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().isEmpty()) {
					objectsToRecalculate.add(affected.getTypedUuid());
				}
				affected.addDynamicOfflineInterfaceAffectedAtBottomLevelUuid(interfaceUuid);
			});
		}

		// Merging into one set means an entry in both groups is written once, and an empty merge
		// makes no index call.
		Set<AffectedDynamicOfflineInterfaces> allEntriesToUpdate = new HashSet<>();
		allEntriesToUpdate.addAll(entriesToUpdateDependentsCallFromBottomLevel);
		allEntriesToUpdate.addAll(entriesToUpdateDependentsCallFromAnyLevel);

		if (!allEntriesToUpdate.isEmpty()) {
			affectedDynamicOfflineInterfacesSearchService.upsertAffectedDynamicOfflineInterfaces(
					allEntriesToUpdate);
		}
	}

	private void createAffectedDynamicOfflineInterfaceEntries(
			Set<AffectedDynamicOfflineInterfaces> existingDependentEntriesCallFromAnyLevel,
			Set<TypedUuid> ruleAndInterfacePrecedentsCalledFromBottomLevelFromIA,
			Set<TypedUuid> ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA,
			String interfaceUuid, Set<TypedUuid> objectsToRecalculate) {
		// Creates entries for any-level precedents that have none yet. The size check lets it skip
		// work, because the existing entries were queried by these same precedents and every
		// precedent is treated as covered when their count is not smaller. Example: precedents
		// {R1, R2, R3} with entries for R1 and R2 give 2 < 3, so only R3 gets a new entry.
		if (existingDependentEntriesCallFromAnyLevel.size() < ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA.size()) {
			Set<TypedUuid> typedUuidOfExistingAffectedDynamicOfflineInterfaces = existingDependentEntriesCallFromAnyLevel.stream()
					.map(AffectedDynamicOfflineInterfaces::getTypedUuid)
					.collect(Collectors.toSet());

			Set<TypedUuid> precedentsWithoutEntryInAffectedDynamicOfflineInterfaces = ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA.stream()
					.filter(typedUuid -> !typedUuidOfExistingAffectedDynamicOfflineInterfaces.contains(typedUuid))
					.collect(Collectors.toSet());

			Set<AffectedDynamicOfflineInterfaces> entriesToUpsert = new HashSet<>();

			// A bottom-level precedent starts with the interface in both sets passed to the
			// constructor. Any other precedent starts with an empty first set and the interface in
			// the second. Every new entry's object is queued for recalculation.
			precedentsWithoutEntryInAffectedDynamicOfflineInterfaces.stream().forEach(typedUuid -> {
				if (ruleAndInterfacePrecedentsCalledFromBottomLevelFromIA.contains(typedUuid)) {
					entriesToUpsert.add(new AffectedDynamicOfflineInterfaces(typedUuid.getUuid(), typedUuid.getType(),
							Sets.newHashSet(interfaceUuid), Sets.newHashSet(interfaceUuid)));
				} else if (ruleAndInterfacePrecedentsCalledFromAnyLevelFromIA.contains(typedUuid)) {
					entriesToUpsert.add(new AffectedDynamicOfflineInterfaces(typedUuid.getUuid(), typedUuid.getType(),
							Sets.newHashSet(), Sets.newHashSet(interfaceUuid)));
				}
				objectsToRecalculate.add(typedUuid);
			});

			affectedDynamicOfflineInterfacesSearchService.upsertAffectedDynamicOfflineInterfaces(entriesToUpsert);
		}
	}

	/**
	 * Removes deleted Offline Interfaces from the index entries that reference them, then deletes the index entries
	 * of the given typedUuids.
	 */
	void deleteAction(Set<TypedUuid> typedUuidSet, Set<TypedUuid> objectsToRecalculate) {
		// An object counts as a deleted offline interface only when it is an INTERFACE that the
		// index lists as a caller somewhere, which costs one index query per interface in the set.
		Set<TypedUuid> deletedDynamicOfflineInterfaceTypedUuids = new HashSet<>();
		for (TypedUuid typedUuid : typedUuidSet) {
			if (isDynamicOfflineInterfaceDeleted(typedUuid)) {
				deletedDynamicOfflineInterfaceTypedUuids.add(typedUuid);
			}
		}

		if (!deletedDynamicOfflineInterfaceTypedUuids.isEmpty()) {
			removeDeletedDynamicOfflineInterfacesFromAffectedDynamicOfflineInterfaces(deletedDynamicOfflineInterfaceTypedUuids,
					objectsToRecalculate);
			// Takes the deleted objects out of the shared set, including any queued earlier in the
			// same batch, so they are not recalculated at this point. This runs only when some
			// interface was removed.
			objectsToRecalculate.removeAll(typedUuidSet);
		}

		if (!typedUuidSet.isEmpty()) {
			// Deletes the entries keyed by every object in the set, whatever its type, so deleted
			// rules lose their own entries too.
			affectedDynamicOfflineInterfacesSearchService.deleteAffectedDynamicOfflineInterfacesByTypedUuids(typedUuidSet);
		}
	}

	private boolean isDynamicOfflineInterfaceDeleted(TypedUuid typedUuid) {
		return typedUuid.getType().equals(IaType.INTERFACE) && !affectedDynamicOfflineInterfacesSearchService
				.getEntriesGivenDependentOfflineInterfaceUuids(Collections.singleton(typedUuid.getUuid()))
				.isEmpty();
	}

	private void removeDeletedDynamicOfflineInterfacesFromAffectedDynamicOfflineInterfaces(
			Set<TypedUuid> deletedDynamicOfflineInterfaceTypedUuids, Set<TypedUuid> objectsToRecalculate) {
		// Every entry listing a deleted interface at any level loses it; no entry takes the
		// bottom-only pass, and entries left without callers are deleted and queued.
		Set<String> deletedDynamicOfflineInterfaceUuids = deletedDynamicOfflineInterfaceTypedUuids.stream()
				.map(TypedUuid::getUuid)
				.collect(Collectors.toSet());

		Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces = affectedDynamicOfflineInterfacesSearchService
				.getEntriesGivenDependentOfflineInterfaceUuids(deletedDynamicOfflineInterfaceUuids);

		deleteAffectedInterfacesFromEntries(Sets.newHashSet(), affectedDynamicOfflineInterfaces, deletedDynamicOfflineInterfaceUuids, objectsToRecalculate);
	}

	/** Logs given message only if debug is enabled. Message is generated from the function passed with messageSupplier.
	 * This is to avoid any unnecessary computation if debug is not enabled
	 */
	private void writeToDebugLogIfEnabled(Supplier<String> messageSupplier) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(messageSupplier.get());
		}
	}

	@Override
	public void overrideConsumerProperties(Properties consumerProperties) {
		// Batch messages: wait until roughly 3 typical messages are queued, or at most
		// MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS ms, before fetching.
		String typicalUuid = UUID.randomUUID().toString();
		// Serializes a sample upsert token for one interface, built from random UUIDs, with the
		// real handler, so the size estimate uses the actual encoding.
		AffectedDynamicOfflineInterfaceCalculationMessageToken typicalMessageToken =
			AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(
				AffectedDynamicOfflineInterfaceMessageType.upsert,
				ImmutableSet.of(new TypedUuid(IaType.INTERFACE, typicalUuid)), UUID.randomUUID().toString(), 1L);

		int sizeOfTypicalMessage;
		try {
			sizeOfTypicalMessage = messageHandler.toKafkaMessageValue(typicalMessageToken).length;
		} catch (Exception e) {
			// Both properties stay unset on failure, because they are written only after the size
			// is known.
			throw new IllegalStateException("Failed to compute the size of a typical message", e);
		}

		// Multiplies the sample size by the expected call count and a 1.5 margin, then truncates
		// to int. Example: a 200-byte sample gives 200 * 3 * 1.5 = 900, so fetch.min.bytes becomes
		// 900.
		String minBytes = String.valueOf((int) (sizeOfTypicalMessage
				* EXPECTED_NUMBER_OF_SEQUENTIAL_UPDATE_CALLS * 1.5));
		// The Kafka broker answers a fetch once fetch.min.bytes are available or fetch.max.wait.ms
		// has passed, whichever comes first, which lets several small update messages arrive in
		// one batch.
		consumerProperties.setProperty("fetch.min.bytes", minBytes);
		consumerProperties.setProperty("fetch.max.wait.ms",
				String.valueOf(MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS));
		KafkaConsumerProcessor.super.overrideConsumerProperties(consumerProperties);
	}

}
