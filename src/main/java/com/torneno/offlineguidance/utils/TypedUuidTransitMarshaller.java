/*
 * Converts TypedUuid values to and from Transit messages: writing tags every value with one fixed
 * tag and represents it as a two-element list of uuid then type name, and reading rebuilds the
 * value from such a list.
 */
package com.torneno.offlineguidance.utils;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class TypedUuidTransitMarshaller implements WriteHandler<TypedUuid, List>, ReadHandler<TypedUuid, List> {

    public static final String TYPED_UUID_MESSAGE_TOKEN_TAG = "TYPED_UUID_TOKEN_TAG";

    @Override
    public String tag(final TypedUuid o) {
        return TYPED_UUID_MESSAGE_TOKEN_TAG;
    }

    @Override
    public List rep(final TypedUuid o) {
        return ImmutableList.of(o.getUuid(), o.getType().getName());
    }

    @Override
    public String stringRep(final TypedUuid o) {
        return o.toString();
    }

    @Override
    public WriteHandler getVerboseHandler() {
        return this;
    }

    @Override
    public TypedUuid fromRep(final List list) {
        // Reads the positions in the order rep writes them, so changing the order in only one of
        // the two methods breaks round trips.
        final String objectUuid = (String)list.get(0);
        final IaType objectType = IaType.valueOfName((String)list.get(1));
        return new TypedUuid(objectType, objectUuid);
    }
}
