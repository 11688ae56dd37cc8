/*
 * Spring configuration that wires the AffectedDynamicOfflineInterfaces index end to end. It builds
 * one Elasticsearch-backed CdtRepo, wraps it in a supplier that carries a schema for the
 * AffectedDynamicOfflineInterfaces datatype, and hands that supplier to the search service
 * implementation. The service is then injected into two environment calculators and the bulk
 * loader, each of which also receives the feature toggle client. The repo is tied to its supplier,
 * and the supplier to the service, by @Named bean names, so the constants must stay in step with
 * the @Bean names. The imported configurations provide the search client, feature toggle and Kafka
 * beans used here.
 */
package com.torneno.offlineguidance.searchserver;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtEntity;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtSchema;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.dl.repo.es.client.ClientManager;
import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.common.persistence.search.SearchServerClientConfiguration;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.suite.cfg.MobileConfiguration;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import javax.inject.Named;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AppianSearchSpringConfig.class, EngFeatureTogglesSpringConfig.class, KafkaInAeSpringConfig.class})
public class DynamicOfflineInterfaceSearchServiceSpringConfig {
  // Both names are used by an @Bean and by a @Named parameter below; renaming one side without the
  // other breaks injection.
  public static final String BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO = "affectedDynamicOfflineInterfacesCdtRepo";
  public static final String BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO_SUPPLIER = "affectedDynamicOfflineInterfacesCdtRepoSupplier";

  // Key under which CdtRepoEsImpl.builder creates the index.
  private static final String AFFECTED_DYNAMIC_OFFLINE_INTERFACES_INDEX_KEY = "affected-dynamic-offline-interfaces";
  // The shard count is fixed at one, while the replica count below is computed from the search
  // server configuration.
  private static final int AFFECTED_DYNAMIC_OFFLINE_INTERFACES_INDEX_NUM_SHARDS = 1;

  /**
   * Creates an elastic search repository for storing and querying {@link AffectedDynamicOfflineInterfaces}
   */
  @Bean(BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO)
  CdtRepo affectedDynamicOfflineInterfacesCdtRepo(
      ClientManager clientManager,
      SearchServerClientConfiguration ssConfig) {

    // Replica count comes from the search server client configuration, so it follows that
    // configuration rather than a constant here.
    int numberOfReplicas = AppianSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    // initializeOnStart, reindexAsync and setVersion(1) are passed straight to the CdtRepoEsImpl
    // builder for this index.
    return CdtRepoEsImpl.builder(AFFECTED_DYNAMIC_OFFLINE_INTERFACES_INDEX_KEY, clientManager, numberOfReplicas)
        .setNumberOfShards(AFFECTED_DYNAMIC_OFFLINE_INTERFACES_INDEX_NUM_SHARDS)
        .initializeOnStart()
        .reindexAsync()
        .setVersion(1)
        .build();
  }

  // Exposes a supplier rather than the repo itself; the service calls it once per operation
  // through getRepo.
  @Bean(BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO_SUPPLIER)
  Supplier<CdtRepo> affectedDynamicOfflineInterfacesCdtRepoSupplier(
      @Named(BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO) CdtRepo repo) {

    Datatype datatype = AffectedDynamicOfflineInterfaces.getDatatype();
    // The id property is designObjectUuid, not designObjectCompositeId. Upserts therefore key
    // documents by uuid alone, while deletes and precedent queries filter by composite id.
    PersistenceMetadata md = PersistenceMetadataImpl
        .builder()
        .idPropertyName(AffectedDynamicOfflineInterfaces.Field.designObjectUuid.name())
        .build();
    Entity<Datatype> entity = CdtEntity.entity(datatype, md);
    Schema<Datatype> schema = CdtSchema.builder()
        .addEntities(entity)
        .build();
    // The repo and a schema holding the single entity go to the AppianSearchSpringConfig supplier
    // factory, whose result is what the service bean receives.
    return AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(repo, schema);
  }

  // Declared as the interface type, so the calculators and the bulk loader depend only on
  // AffectedDynamicOfflineInterfacesSearchService.
  @Bean
  AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService(
      @Named(BEAN_NAME_AFFECTED_DYNAMIC_OFFLINE_INTERFACES_CDT_REPO_SUPPLIER) Supplier<CdtRepo> cdtRepoSupplier) {
    return new AffectedDynamicOfflineInterfacesSearchServiceImpl(cdtRepoSupplier);
  }

  // Both calculators take the same three dependencies: the search service, the mobile
  // configuration and the feature toggle client.
  @Bean
  AffectedDynamicOfflineEnvironmentCalculatorForInterfaces affectedDynamicOfflineEnvironmentCalculatorForInterfaces(
      AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService,
      MobileConfiguration mobileConfiguration,
      FeatureToggleClient featureToggleClient
  ) {
    return new AffectedDynamicOfflineEnvironmentCalculatorForInterfaces(
        affectedDynamicOfflineInterfacesSearchService,
        mobileConfiguration,
        featureToggleClient
    );
  }

  @Bean
  AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules affectedDynamicOfflineEnvironmentCalculatorForExpressionRules(
      AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService,
      MobileConfiguration mobileConfiguration,
      FeatureToggleClient featureToggleClient
  ) {
    return new AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules(
        affectedDynamicOfflineInterfacesSearchService,
        mobileConfiguration,
        featureToggleClient
    );
  }

  // The bulk loader uses the search service only for count(). It is given a logger created for its
  // own class.
  @Bean
  AffectedDynamicOfflineInterfacesBulkLoader affectedDynamicOfflineInterfacesBulkLoader(
      AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService,
      FeatureToggleClient featureToggleClient,
      KafkaTopicManager topicManager
  ) {
    return new AffectedDynamicOfflineInterfacesBulkLoader(
        affectedDynamicOfflineInterfacesSearchService,
        featureToggleClient,
        topicManager,
        LoggerFactory.getLogger(AffectedDynamicOfflineInterfacesBulkLoader.class)
    );
  }
}
