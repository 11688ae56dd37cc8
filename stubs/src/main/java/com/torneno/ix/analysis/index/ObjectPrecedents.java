// Stand-in for the back end's Impact Analysis precedents of one object.
package com.torneno.ix.analysis.index;

import java.util.Set;

/**
 * The objects that one design object calls.
 */
public class ObjectPrecedents {
    private final Set<TypedUuid> allTypedUuids;

    public ObjectPrecedents(Set<TypedUuid> allTypedUuids) {
        this.allTypedUuids = allTypedUuids;
    }

    public Set<TypedUuid> getAllTypedUuids() {
        return allTypedUuids;
    }
}
