// Stand-in for the back end's typed value.
package com.torneno.suiteapi.type;

/**
 * A value together with the id of its type.
 */
public class TypedValue {
    private final Long typeId;
    private final Object value;

    public TypedValue(Long typeId, Object value) {
        this.typeId = typeId;
        this.value = value;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Object getValue() {
        return value;
    }
}
