/*
 * Listens for the end of each Impact Analysis replication loop and, when the unsupported offline
 * function guidance toggle is on, sends a Kafka message asking for a bulk load of the
 * AffectedDynamicOfflineInterfaces index. A request is sent when the finished loop was itself a
 * bulk load, or on the first finished loop if the search service counts zero entries. The
 * isFirstTime flag carries state between calls: it starts true and is cleared after the first loop
 * that finishes with the toggle on, so the empty-index check runs at most once per instance. Loops
 * that finish while the toggle is off leave the flag untouched.
 */
package com.torneno.offlineguidance.searchserver;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceBulkLoadMessageToken;

import org.slf4j.Logger;

import static com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig.UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY;

public class AffectedDynamicOfflineInterfacesBulkLoader implements IaReplicatorLoopListener {
  final static String IA_BULK_LOAD_INFO_MESSAGE = "Sending a message to request a bulk load of the AffectedDynamicOfflineInterfaces index, " +
      "due to an Impact Analysis bulk load";

  final static String EMPTY_INDEX_INFO_MESSAGE = "Sending a message to request a bulk load of the AffectedDynamicOfflineInterfaces index, " +
      "due to an empty index";

  private final AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService;
  private final FeatureToggleClient featureToggleClient;
  private final KafkaTopicManager topicManager;
  private final Logger logger;
  /**
   * True until a loop finishes with the toggle enabled; while it is false, count() is never
   * called.
   */
  private boolean isFirstTime;

  public AffectedDynamicOfflineInterfacesBulkLoader(
      AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService,
      FeatureToggleClient featureToggleClient,
      KafkaTopicManager topicManager,
      Logger logger) {
    this.affectedDynamicOfflineInterfacesSearchService = affectedDynamicOfflineInterfacesSearchService;
    this.featureToggleClient = featureToggleClient;
    this.topicManager = topicManager;
    this.logger = logger;
    this.isFirstTime = true;
  }

  @Override
  public void onReplicationLoopStarted() {
    // empty implementation
  }

  @Override
  public void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception {
    if (featureToggleClient.isFeatureEnabled(UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY)) {
      try {
        onReplicationLoopFinishedInternal(bulkLoadStatus);
      } finally {
        // Cleared in finally so a failing count() or send still ends the first-time window and the
        // empty-index request is not retried on later loops; the exception still reaches the
        // caller.
        isFirstTime = false;
      }
    }
  }

  private void onReplicationLoopFinishedInternal(BulkLoadStatus bulkLoadStatus) throws Exception {
    // A bulk-load loop always triggers a request, whatever isFirstTime is; otherwise &&
    // short-circuits, so the index is counted only on the first loop.
    if (bulkLoadStatus == BulkLoadStatus.YES) {
      doBulkLoad(IA_BULK_LOAD_INFO_MESSAGE);
    } else if (isFirstTime && affectedDynamicOfflineInterfacesSearchService.count() == 0) {
      // if AffectedDynamicOfflineInterfaces index has no entries and this is the first time
      // the replication loop has finished, request a message to bulk load the search index
      doBulkLoad(EMPTY_INDEX_INFO_MESSAGE);
    }
  }

  private void doBulkLoad(String infoMessage) throws Exception {
    logger.info(infoMessage);
    // The info message is logged before the send, so it appears even if sending throws; the
    // message is a V1 token on the bulk-load topic.
    topicManager.sendMessage(
        AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1(),
        AffectedDynamicOfflineInterfaceBulkLoadKafkaTopic.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_TOPIC_NAME);
  }
}
