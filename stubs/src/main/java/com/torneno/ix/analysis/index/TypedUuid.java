// Stand-in for the back end's Impact Analysis typed object id.
package com.torneno.ix.analysis.index;

import java.util.Objects;

/**
 * A design object uuid together with its Impact Analysis type.
 */
public final class TypedUuid {
    private final IaType type;
    private final String uuid;

    public TypedUuid(IaType type, String uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public IaType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * One string that tells apart the same uuid under two types.
     */
    public static String toCompositeId(String uuid, IaType type) {
        return type.getName() + ":" + uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TypedUuid that = (TypedUuid) o;
        return type == that.type && Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uuid);
    }

    @Override
    public String toString() {
        return toCompositeId(uuid, type);
    }
}
