/*
 * Immutable message token that carries nothing but a format version, so any token is simply a
 * request to run a bulk load. Equality and hashing depend only on the version, and outside the
 * package tokens are made through fromV1.
 */
package com.torneno.offlineguidance.messaging;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public final class AffectedDynamicOfflineInterfaceBulkLoadMessageToken {

    private final long version;

    /**
     * Package-private, so other code creates tokens through fromV1 or the marshaller.
     */
    AffectedDynamicOfflineInterfaceBulkLoadMessageToken(long version) {
        this.version = version;
    }

    public static AffectedDynamicOfflineInterfaceBulkLoadMessageToken fromV1() {
        // Uses the marshaller's latest version, 1, which fromRep is the only version to accept.
        return new AffectedDynamicOfflineInterfaceBulkLoadMessageToken(AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AffectedDynamicOfflineInterfaceBulkLoadMessageToken that = (AffectedDynamicOfflineInterfaceBulkLoadMessageToken) o;
        return Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    /**
     * Returns a boxed Long, which the marshaller puts into the Transit list.
     */
    public Long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AffectedDynamicOfflineInterfaceBulkLoadMessageToken.class)
                .add("version", version)
                .toString();
    }
}
