package com.torneno.offlineguidance.searchserver;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Set;

/**
 * Service for operating on the Elasticsearch index storing {@link AffectedDynamicOfflineInterfaces}
 */
public interface AffectedDynamicOfflineInterfacesSearchService {

  /**
   * For the specified {@link AffectedDynamicOfflineInterfaces}s, upsert them into the {@link AffectedDynamicOfflineInterfaces}
   * Elasticsearch index. If the {@link AffectedDynamicOfflineInterfaces} already exists in the index, then update its properties
   *
   * @param affectedDynamicOfflineInterfaces {@link AffectedDynamicOfflineInterfaces}s
   */
  void upsertAffectedDynamicOfflineInterfaces(Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces);

  /**
   * For the specified design object {@link TypedUuid}s, delete the corresponding {@link AffectedDynamicOfflineInterfaces} from the
   * Elasticsearch index
   *
   * @param typedUuids set of {@link TypedUuid}s of the design objects whose corresponding {@link AffectedDynamicOfflineInterfaces} need deleting
   */
  void deleteAffectedDynamicOfflineInterfacesByTypedUuids(Set<TypedUuid> typedUuids);

  /**
   * For the specified {@link AffectedDynamicOfflineInterfaces}, delete them from the {@link AffectedDynamicOfflineInterfaces}
   * Elasticsearch index.
   *
   * @param affectedDynamicOfflineInterfaces set of {@link AffectedDynamicOfflineInterfaces} to delete
   */
  void deleteAffectedDynamicOfflineInterfaces(Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces);

  /**
   * Delete all data from Elasticsearch
   */
  void deleteData();

  /**
   * Fetch all {@link AffectedDynamicOfflineInterfaces} matching the specified {@link Set} of precedent {@link TypedUuid}s
   *
   * @param uuids {@link Set} of precedent {@link TypedUuid}s of the {@link AffectedDynamicOfflineInterfaces} to fetch
   *
   * @return {@link Set} of {@link AffectedDynamicOfflineInterfaces}
   */
  Set<AffectedDynamicOfflineInterfaces> getEntriesGivenPrecedentTypedUuids(Set<TypedUuid> uuids);

  /**
   * Fetch all {@link AffectedDynamicOfflineInterfaces} matching the specified {@link Set} of Dynamic Offline Interface UUIDs
   *
   * @param uuids {@link Set} of Dynamic Offline Interface UUIDs of the {@link AffectedDynamicOfflineInterfaces} to fetch
   *
   * @return {@link Set} of {@link AffectedDynamicOfflineInterfaces}
   */
  Set<AffectedDynamicOfflineInterfaces> getEntriesGivenDependentOfflineInterfaceUuids(Set<String> uuids);

  /**
   * Count the number of entries in Elasticsearch of the {@link AffectedDynamicOfflineInterfaces}
   *
   * @return count of the number of {@link AffectedDynamicOfflineInterfaces} entries
   */
  long count();
}
