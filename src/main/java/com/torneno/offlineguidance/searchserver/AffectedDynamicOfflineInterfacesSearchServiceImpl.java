/*
 * Implements the search service on a CdtRepo taken from a supplier on every operation instead of
 * held directly. Entries are written by turning each AffectedDynamicOfflineInterfaces into a
 * TypedValue record with toTv and read back with fromTv. Deletes and precedent lookups match the
 * designObjectCompositeId field, built with TypedUuid.toCompositeId from a uuid and type.
 * Dependent lookups match any overlap with an entry's any-level interface UUID list.
 */
package com.torneno.offlineguidance.searchserver;

import com.appian.dl.cdt.TypedValues;
import com.appian.dl.query.cdt.CdtCriteria;
import com.appian.dl.query.cdt.CdtFilter;
import com.appian.dl.query.cdt.CdtQuery;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class AffectedDynamicOfflineInterfacesSearchServiceImpl implements AffectedDynamicOfflineInterfacesSearchService {

  /**
   * Read through getRepo at each operation, so every call uses whatever repo the supplier returns
   * at that moment.
   */
  private final Supplier<CdtRepo> cdtRepoSupplier;

  public AffectedDynamicOfflineInterfacesSearchServiceImpl(Supplier<CdtRepo> cdtRepoSupplier) {
    this.cdtRepoSupplier = cdtRepoSupplier;
  }

  @Override
  public void upsertAffectedDynamicOfflineInterfaces(Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces) {
    // All entries go into one persist request, and an empty set yields an empty upsert array.
    // Which stored record an upsert replaces depends on the repo's id property, designObjectUuid
    // in the Spring config.
    TypedValue[] affectedDynamicOfflineInterfacesTvArray = affectedDynamicOfflineInterfaces
        .stream()
        .map(AffectedDynamicOfflineInterfaces::toTv)
        .toArray(TypedValue[]::new);
    CdtPersistRequest request = CdtPersistRequest.builder()
        .upsert(affectedDynamicOfflineInterfacesTvArray)
        .build();
    getRepo().persist(request);
  }

  @Override
  public void deleteAffectedDynamicOfflineInterfaces(Set<AffectedDynamicOfflineInterfaces> affectedDynamicOfflineInterfaces) {
    // Only the stored composite id of each given entry is used, so the interface UUID sets of
    // those entries play no part in which documents are deleted.
    List<String> compositeIds = affectedDynamicOfflineInterfaces
        .stream()
        .map(AffectedDynamicOfflineInterfaces::getDesignObjectCompositeId)
        .collect(Collectors.toList());
    CdtCriteria criteria
        = CdtFilter.in(AffectedDynamicOfflineInterfaces.Field.designObjectCompositeId.toString(), TypedValues.tvStringList(compositeIds));
    getRepo().deleteDataByCriteria(AffectedDynamicOfflineInterfaces.getDatatype(), criteria);
  }

  @Override
  public void deleteAffectedDynamicOfflineInterfacesByTypedUuids(Set<TypedUuid> typedUuidsSet) {
    // Builds composite ids the same way the AffectedDynamicOfflineInterfaces constructor does, so
    // a TypedUuid matches the entry stored for that design object.
    List<String> compositeIds = typedUuidsSet
        .stream()
        .map(typedUuid -> TypedUuid.toCompositeId(typedUuid.getUuid(), typedUuid.getType()))
        .collect(Collectors.toList());
    CdtCriteria criteria = CdtFilter.in(
        AffectedDynamicOfflineInterfaces.Field.designObjectCompositeId.toString(),
        TypedValues.tvStringList(compositeIds));
    getRepo().deleteDataByCriteria(AffectedDynamicOfflineInterfaces.getDatatype(), criteria);
  }

  @Override
  public void deleteData() {
    getRepo().deleteData();
  }

  @Override
  public Set<AffectedDynamicOfflineInterfaces> getEntriesGivenPrecedentTypedUuids(Set<TypedUuid> typedUuids) {
    List<String> compositeIds = typedUuids.stream()
        .map(typedUuid -> TypedUuid.toCompositeId(typedUuid.getUuid(), typedUuid.getType()))
        .collect(Collectors.toList());
    // An in-filter on composite ids returns every entry whose design object is one of the given
    // precedents, with no sort order.
    CdtCriteria criteria = CdtFilter.in(AffectedDynamicOfflineInterfaces.Field.designObjectCompositeId.toString(), TypedValues.tvStringList(compositeIds));
    CdtQuery query = CdtQuery.builder()
        .criteria(criteria)
        .allUnsorted()
        .build();
    CdtQueryRequest request = CdtQueryRequest.request(AffectedDynamicOfflineInterfaces.getDatatype(), query)
        .build();

    List<TypedValue> affectedDynamicOfflineInterfacesTvs = getRepo().query(request).getResults();
    // An empty result returns a new mutable HashSet; the non-empty branch uses Collectors.toSet,
    // which makes no promise about mutability.
    if (affectedDynamicOfflineInterfacesTvs.isEmpty()) {
      return new HashSet<>();
    } else {
      return affectedDynamicOfflineInterfacesTvs
          .stream()
          .map(AffectedDynamicOfflineInterfaces::fromTv)
          .collect(Collectors.toSet());
    }
  }

  @Override
  public Set<AffectedDynamicOfflineInterfaces> getEntriesGivenDependentOfflineInterfaceUuids(Set<String> uuids) {
    // containsAny matches an entry when its any-level list shares at least one UUID with the given
    // set. Bottom-level lists are not searched;
    // addDynamicOfflineInterfaceAffectedAtBottomLevelUuid also adds to the any-level set.
    CdtFilter filter = CdtFilter.containsAny(
        AffectedDynamicOfflineInterfaces.Field.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.toString(),
        TypedValues.tvStringList(uuids));
    CdtQuery query = CdtQuery.builder()
        .criteria(filter)
        .allUnsorted()
        .build();
    CdtQueryRequest request = CdtQueryRequest.request(AffectedDynamicOfflineInterfaces.getDatatype(), query)
        .build();

    ImmutableList<TypedValue> results = getRepo().query(request).getResults();
    // No empty-result branch here: an empty result list simply maps to an empty set.
    return results.stream().map(AffectedDynamicOfflineInterfaces::fromTv).collect(Collectors.toSet());
  }

  @Override
  public long count() {
    return getRepo().count();
  }

  private CdtRepo getRepo() {
    return cdtRepoSupplier.get();
  }
}
