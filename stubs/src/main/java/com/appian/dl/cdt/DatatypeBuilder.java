// Stand-in for the search library's data type builder.
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Builds a record {@link Datatype} from its id, QName and fields.
 */
public final class DatatypeBuilder {
    private final long id;
    private final List<NamedTypedValue> fields = new ArrayList<>();
    private QName qName;

    private DatatypeBuilder(long id) {
        this.id = id;
    }

    public static DatatypeBuilder recordBuilder(long id) {
        return new DatatypeBuilder(id);
    }

    public DatatypeBuilder addFields(List<NamedTypedValue> fields) {
        this.fields.addAll(fields);
        return this;
    }

    public DatatypeBuilder qName(QName qName) {
        this.qName = qName;
        return this;
    }

    public Datatype build() {
        return new Datatype(id, qName, new ArrayList<>(fields));
    }
}
