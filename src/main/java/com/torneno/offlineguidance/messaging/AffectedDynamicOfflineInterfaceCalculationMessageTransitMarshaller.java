/*
 * Serializes a calculation token with Transit as a tagged five-element list and rebuilds it on
 * read. The same class serves as both write handler and read handler. The tag it writes is the key
 * under which the Kafka message handler registers it for reading.
 */
package com.torneno.offlineguidance.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Transit Marshaller for AffectedDynamicOfflineInterfaceCalculationMessageToken messages
 */
public class AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller implements WriteHandler<AffectedDynamicOfflineInterfaceCalculationMessageToken, List>,
        ReadHandler<AffectedDynamicOfflineInterfaceCalculationMessageToken, List> {

    public static final String AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_TAG = "AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_TAG";
    public static final Long AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_LATEST_VERSION = 1L;

    @Override
    public String tag(AffectedDynamicOfflineInterfaceCalculationMessageToken o) {
        return AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_TAG;
    }

    @Override
    public List rep(AffectedDynamicOfflineInterfaceCalculationMessageToken o) {
        // Positions are fixed: 0 version, 1 message type name, 2 ids as a list, 3 user, 4
        // timestamp. fromRep reads back the same indices.
        return ImmutableList.of(
                o.getVersion(),
                o.getMessageType().toString(),
                ImmutableList.copyOf(o.getObjectTypedUuidSet()),
                o.getUserUuid(),
                o.getTimestamp()
        );
    }

    @Override
    public String stringRep(AffectedDynamicOfflineInterfaceCalculationMessageToken o) {
        return o.toString();
    }

    @Override
    public WriteHandler getVerboseHandler() {
        return this;
    }

    @Override
    public AffectedDynamicOfflineInterfaceCalculationMessageToken fromRep(List list) {
        Long version = (Long) list.get(0);
        // Enum valueOf throws IllegalArgumentException for any name other than upsert or delete.
        AffectedDynamicOfflineInterfaceMessageType messageType = AffectedDynamicOfflineInterfaceMessageType.valueOf((String) list.get(1));
        List objectTypedUuidsAsList = (List) list.get(2);
        Set<TypedUuid> objectTypedUuids = new HashSet<>();

        // Rebuilding a HashSet drops duplicate ids. Each element must already be a TypedUuid
        // decoded by its own read handler.
        for (Object typedUuid : objectTypedUuidsAsList) {
            objectTypedUuids.add((TypedUuid) typedUuid);
        }

        String userUuid = (String) list.get(3);
        Long timestamp = (Long) list.get(4);

        // Only version 1 is accepted. Any other version throws after the fields have been decoded.
        if (Objects.equals(version, AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_LATEST_VERSION)) {
            return AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(messageType, objectTypedUuids, userUuid, timestamp);
        } else {
            throw new IllegalArgumentException("version");
        }
    }
}
