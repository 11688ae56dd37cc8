/*
 * Transit handler that both writes and reads bulk-load tokens. A token is written as the tag plus
 * a one-element list holding its version. Reading accepts only version 1 and throws
 * IllegalArgumentException for anything else.
 */
package com.torneno.offlineguidance.messaging;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller implements WriteHandler<AffectedDynamicOfflineInterfaceBulkLoadMessageToken, List>, ReadHandler<AffectedDynamicOfflineInterfaceBulkLoadMessageToken, List> {

    public static final String DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_TAG = "DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_TAG";
    /**
     * Version written into and expected back from the Transit list.
     */
    public static final Long DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION = 1L;

    @Override
    public String tag(AffectedDynamicOfflineInterfaceBulkLoadMessageToken o) {
        return DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_TAG;
    }

    @Override
    public List rep(AffectedDynamicOfflineInterfaceBulkLoadMessageToken o) {
        // The single list element is the version, read back as element 0 by fromRep.
        return Lists.newArrayList(o.getVersion());
    }

    @Override
    public String stringRep(AffectedDynamicOfflineInterfaceBulkLoadMessageToken o) {
        // String form used when Transit needs a string representation; it is the token's toString
        // output.
        return o.toString();
    }

    public WriteHandler getVerboseHandler() {
        return this;
    }

    @Override
    public AffectedDynamicOfflineInterfaceBulkLoadMessageToken fromRep(List list) {
        // The first element must decode as a Long, or the cast fails.
        Long version = (Long) list.get(0);
        // Objects.equals compares the boxed values, so 1L matches and any other value, including
        // null, falls through to the exception.
        if (Objects.equals(version, DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_LATEST_VERSION)) {
            return AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1();
        }

        throw new IllegalArgumentException("version");
    }
}
