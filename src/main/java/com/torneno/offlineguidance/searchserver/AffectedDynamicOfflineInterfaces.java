package com.torneno.offlineguidance.searchserver;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Main class used to store {@link DynamicOfflineInterfaceSpec} and their affected precedents to be stored in Elasticsearch
 */
public class AffectedDynamicOfflineInterfaces {
  /**
   * Built once from Field in declaration order. toTv and fromTv index the value array by Field
   * ordinal, so reordering or inserting a constant changes the record layout and the positions
   * those methods read and write.
   */
  private static final Datatype DT;

  static {
    List<NamedTypedValue> fields = new ArrayList<>(Field.values().length);
    for (Field field : Field.values()) {
      fields.add(new NamedTypedValue(field.name(), field.getDatatypeId()));
    }
    DT = DatatypeBuilder.recordBuilder(-1L)
        .addFields(fields)
        .qName(new QName("http://www.appian.com/ae/types/2009", "AffectedDynamicOfflineInterfaces"))
        .build();
  }

  private final String designObjectUuid;
  private final IaType designObjectIaType;
  private final String designObjectCompositeId;
  private final Set<String> uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel;
  private final Set<String> uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel;

  /**
   * The sets are kept as passed, not copied, so the add and remove methods change the caller's
   * sets and need mutable ones. fromTv supplies HashSets.
   */
  public AffectedDynamicOfflineInterfaces(
      String designObjectUuid,
      IaType designObjectIaType,
      Set<String> uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel,
      Set<String> uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel) {
    this.designObjectUuid = designObjectUuid;
    this.designObjectIaType = designObjectIaType;
    // Computed once from two final fields, so it cannot drift from the UUID and type. toTv writes
    // it and the search filters match on it.
    this.designObjectCompositeId = TypedUuid.toCompositeId(designObjectUuid, designObjectIaType);
    this.uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel = uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel;
    this.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel = uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel;
  }

  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public IaType getDesignObjectIaType() {
    return designObjectIaType;
  }

  public String getDesignObjectCompositeId() {
    return designObjectCompositeId;
  }

  /**
   * Fetches all of the {@link DynamicOfflineInterfaceSpec} UUIDs that are affected under this {@link AffectedDynamicOfflineInterfaces}
   * entity at ANY level, meaning either through direct or transitive precedents
   *
   * @return a {@link Set<String>} of {@link DynamicOfflineInterfaceSpec} UUIDs
   */
  public Set<String> getAffectedDynamicOfflineInterfaceUuidsAtAnyLevel() {
    return uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel;
  }

  /**
   * Fetches all of the {@link DynamicOfflineInterfaceSpec} UUIDs that are affected under this {@link AffectedDynamicOfflineInterfaces}
   * entity at the bottom level, meaning through direct precedents
   *
   * @return a {@link Set<String>} of {@link DynamicOfflineInterfaceSpec} UUIDs
   */
  public Set<String> getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel() {
    return uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel;
  }

  /**
   * Converts this {@link AffectedDynamicOfflineInterfaces} to a {@link TypedUuid} of the design object.
   *
   * @return The {@link TypedUuid} version of this {@link AffectedDynamicOfflineInterfaces}
   */
  public TypedUuid getTypedUuid() {
    return new TypedUuid(this.designObjectIaType, this.designObjectUuid);
  }

  /**
   * Adds a {@link DynamicOfflineInterfaceSpec} UUID to this {@link AffectedDynamicOfflineInterfaces},
   * into the set of those that are directly affected by this case
   *
   * @param dynamicOfflineInterfaceUuid UUID of the {@link DynamicOfflineInterfaceSpec}
   */
  public void addDynamicOfflineInterfaceAffectedAtBottomLevelUuid(String dynamicOfflineInterfaceUuid) {
    // Adding at bottom level also adds at any level, which keeps the bottom-level set a subset of
    // the any-level set.
    uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.add(dynamicOfflineInterfaceUuid);
    uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.add(dynamicOfflineInterfaceUuid);
  }

  /**
   * Removes a set of {@link DynamicOfflineInterfaceSpec} UUIDs from this {@link AffectedDynamicOfflineInterfaces},
   * from the set of those that are directly affected by this case
   *
   * @param dynamicOfflineInterfaceUuidsSet a {@link Set<String>} of {@link DynamicOfflineInterfaceSpec} UUIDs
   */
  public void removeAffectedDynamicOfflineInterfaceUuidsAtBottomLevel(Set<String> dynamicOfflineInterfaceUuidsSet) {
    // Removes only the direct link. The UUIDs stay in the any-level set because they may still be
    // reached through transitive precedents.
    uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.removeAll(dynamicOfflineInterfaceUuidsSet);
  }

  /**
   * Records only a transitive link. The bottom-level set is left unchanged.
   */
  public void addAffectedDynamicOfflineInterfaceUuid(String dynamicOfflineInterfaceUuid) {
    uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.add(dynamicOfflineInterfaceUuid);
  }

  /**
   * Removes from both sets, so the bottom-level set stays a subset of the any-level set.
   */
  public void removeAffectedDynamicOfflineInterfaceUuids(Set<String> dynamicOfflineInterfaceUuidsSet) {
    uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.removeAll(dynamicOfflineInterfaceUuidsSet);
    uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.removeAll(dynamicOfflineInterfaceUuidsSet);
  }

  public static Datatype getDatatype() {
    return DT;
  }

  /**
   * Constant names serve as record field names and, through toString, as the field names in search
   * filters. Renaming a constant renames the stored field.
   */
  public enum Field {
    designObjectUuid(AppianTypeLong.STRING),
    designObjectIaTypeName(AppianTypeLong.STRING),
    designObjectCompositeId(AppianTypeLong.STRING),
    uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel(AppianTypeLong.LIST_OF_STRING),
    uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel(AppianTypeLong.LIST_OF_STRING);

    private final long datatypeId;

    Field(long datatypeId) {
      this.datatypeId = datatypeId;
    }

    public long getDatatypeId() {
      return datatypeId;
    }
  }

  /**
   * designObjectIaType must be non-null because it is stored by name. Sets become String arrays in
   * their iteration order, which is not fixed between runs.
   */
  public TypedValue toTv() {
    Object[] value = new Object[Field.values().length];
    value[Field.designObjectUuid.ordinal()] = designObjectUuid;
    value[Field.designObjectIaTypeName.ordinal()] = designObjectIaType.getName();
    value[Field.designObjectCompositeId.ordinal()] = designObjectCompositeId;
    value[Field.uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.ordinal()] = uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.toArray(new String[0]);
    value[Field.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.ordinal()] = uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.toArray(new String[0]);

    return new TypedValue(DT.getId(), value);
  }

  /**
   * The stored composite id is not read back; the constructor recomputes it. The value must be an
   * Object[] with String[] at the list positions, or the casts throw ClassCastException. Duplicate
   * UUIDs in an array collapse into one set element.
   */
  public static AffectedDynamicOfflineInterfaces fromTv(TypedValue affectedDynamicOfflineInterfacesTv) {
    Object[] value = (Object[]) affectedDynamicOfflineInterfacesTv.getValue();
    String designObjectUuid = (String) value[Field.designObjectUuid.ordinal()];
    IaType designObjectIaType = IaType.valueOfName((String) value[Field.designObjectIaTypeName.ordinal()]);
    String[] uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel =
        (String[]) value[Field.uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel.ordinal()];
    String[] uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel =
        (String[]) value[Field.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel.ordinal()];


    return new AffectedDynamicOfflineInterfaces(
        designObjectUuid,
        designObjectIaType,
        Sets.newHashSet(uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel),
        Sets.newHashSet(uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel));
  }

  /**
   * designObjectCompositeId is left out because it is derived from the UUID and type. The sets are
   * compared as sets, so element order does not matter.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AffectedDynamicOfflineInterfaces that = (AffectedDynamicOfflineInterfaces) o;
    return Objects.equals(this.designObjectUuid, that.designObjectUuid) &&
        Objects.equals(this.designObjectIaType, that.designObjectIaType) &&
        Objects.equals(
            this.uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel,
            that.uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel) &&
        Objects.equals(
            this.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel,
            that.uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel);
  }

  @Override
  public int hashCode() {
    // The hash covers the mutable sets. Changing an instance while it sits in a HashSet therefore
    // makes it unfindable there.
    return Objects.hash(
        designObjectUuid,
        designObjectIaType,
        uuidsOfDynamicOfflineInterfacesAffectedAtBottomLevel,
        uuidsOfDynamicOfflineInterfacesAffectedAtAnyLevel);
  }


}
