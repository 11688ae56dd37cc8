// Stand-in for the back end's set of objects whose dependent calculations must be redone.
package com.torneno.fullobjectdependency.calculator;

import com.google.common.collect.ImmutableSet;

public final class AffectedObjectsResult {
    private final ImmutableSet<UuidAndTypeQName> affectedObjects;

    private AffectedObjectsResult(ImmutableSet<UuidAndTypeQName> affectedObjects) {
        this.affectedObjects = affectedObjects;
    }

    /**
     * A result that lists every affected object.
     */
    public static AffectedObjectsResult completeResult(ImmutableSet<UuidAndTypeQName> affectedObjects) {
        return new AffectedObjectsResult(affectedObjects);
    }

    public ImmutableSet<UuidAndTypeQName> getAffectedObjects() {
        return affectedObjects;
    }
}
