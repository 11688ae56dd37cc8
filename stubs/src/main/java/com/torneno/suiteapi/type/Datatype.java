// Stand-in for the back end's data type definition.
package com.torneno.suiteapi.type;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A record type: its id, its QName and its fields in order. A record of this type is an Object[]
 * holding one value per field, at the field's position.
 */
public class Datatype {
    private final Long id;
    private final QName qName;
    private final List<NamedTypedValue> fields;

    public Datatype(Long id, QName qName, List<NamedTypedValue> fields) {
        this.id = id;
        this.qName = qName;
        this.fields = fields;
    }

    public Long getId() {
        return id;
    }

    /**
     * @return the position of the named field in a record of this type
     * @throws IllegalArgumentException when the type has no such field
     */
    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Type " + qName + " has no field " + fieldName);
    }
}
