// Stand-in for the back end's named, typed field of a data type.
package com.torneno.suiteapi.type;

public class NamedTypedValue {
    private final String name;
    private final long typeId;

    public NamedTypedValue(String name, long typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }
}
