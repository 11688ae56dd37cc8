/*
 * Value object carrying one calculation request: version, upsert or delete, the object ids, the
 * user and the time. Instances are made only through fromV1, which fills in the latest version.
 * Equality can be checked with or without the timestamp.
 */
package com.torneno.offlineguidance.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class AffectedDynamicOfflineInterfaceCalculationMessageToken {

    private final long version;
    private final AffectedDynamicOfflineInterfaceMessageType messageType;
    /**
     * The constructor copies the given ids into this set, so later changes to the caller's set do
     * not reach the token. The getter, however, hands this set out directly.
     */
    private final Set<TypedUuid> objectTypedUuids = new HashSet<>();
    private final String userUuid;
    private final Long timestamp;

    private AffectedDynamicOfflineInterfaceCalculationMessageToken(long version, AffectedDynamicOfflineInterfaceMessageType messageType, Set<TypedUuid> typedUuids, String userUuid, Long timestamp) {
        this.version = version;
        this.messageType = messageType;
        this.objectTypedUuids.addAll(typedUuids);
        this.userUuid = userUuid;
        this.timestamp = timestamp;
    }

    /**
     * The version always comes from the marshaller's latest-version constant, 1, including for
     * tokens rebuilt from a message.
     */
    public static AffectedDynamicOfflineInterfaceCalculationMessageToken fromV1(AffectedDynamicOfflineInterfaceMessageType messageType, Set<TypedUuid> objectTypedUuids, String userUuid, Long timestamp) {
        return new AffectedDynamicOfflineInterfaceCalculationMessageToken(
                AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_LATEST_VERSION,
                messageType,
                objectTypedUuids,
                userUuid,
                timestamp
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality is the timestamp-free comparison plus equal timestamps, so two requests for the
        // same change made at different times are not equal here.
        if (!equalsWithoutTimestamp(o)) return false;
        AffectedDynamicOfflineInterfaceCalculationMessageToken that = (AffectedDynamicOfflineInterfaceCalculationMessageToken) o;
        return Objects.equals(timestamp, that.timestamp);
    }

    /**
     * Compares version, message type, id set and user. Set equality ignores iteration order.
     */
    public boolean equalsWithoutTimestamp(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AffectedDynamicOfflineInterfaceCalculationMessageToken that = (AffectedDynamicOfflineInterfaceCalculationMessageToken) o;
        return Objects.equals(version, that.version)
                && Objects.equals(messageType, that.messageType)
                && Objects.equals(objectTypedUuids, that.objectTypedUuids)
                && Objects.equals(userUuid, that.userUuid);
    }

    @Override
    public int hashCode() {
        // Hashes all five fields to match equals. No hash is defined that matches
        // equalsWithoutTimestamp.
        return Objects.hash(version, messageType, objectTypedUuids, userUuid, timestamp);
    }

    /**
     * The long field is boxed to Long here. The marshaller writes this value and casts index 0
     * back to Long on read.
     */
    public Long getVersion() {
        return version;
    }

    public AffectedDynamicOfflineInterfaceMessageType getMessageType() {
        return messageType;
    }

    public Set<TypedUuid> getObjectTypedUuidSet() {
        return objectTypedUuids;
    }

    public String getUserUuid() {
        return userUuid;
    }
    public Long getTimestamp() {
        return timestamp;
    }


    @Override
    public String toString() {
        // The version is left out of the text.
        return MoreObjects.toStringHelper(AffectedDynamicOfflineInterfaceCalculationMessageToken.class)
                .add("messageType", messageType)
                .add("objectTypedUuid", objectTypedUuids)
                .add("userUuid", userUuid)
                .add("timestamp", timestamp)

                .toString();
    }

}
