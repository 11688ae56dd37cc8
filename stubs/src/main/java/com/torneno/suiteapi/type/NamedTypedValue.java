// Stand-in for the back end's named, typed field of a data type.
package com.torneno.suiteapi.type;

/**
 * A field of a record type. The in-memory index reads fields by name only, so the type id is
 * taken and not kept.
 */
public class NamedTypedValue {
    private final String name;

    public NamedTypedValue(String name, long typeId) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
