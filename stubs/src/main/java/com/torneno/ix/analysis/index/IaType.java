// Stand-in for the back end's Impact Analysis object type enum.
package com.torneno.ix.analysis.index;

import javax.xml.namespace.QName;

/**
 * The design object types that Impact Analysis indexes. Each travels by its name and is known to
 * design guidance by its type QName.
 */
public enum IaType {
    INTERFACE("interface", "Interface"),
    FREEFORM_RULE("freeformRule", "FreeformRule"),
    CONSTANT("constant", "Constant");

    private static final String TYPES_NAMESPACE = "urn:torneno:types";

    private final String name;
    private final QName qname;

    IaType(String name, String typeName) {
        this.name = name;
        this.qname = new QName(TYPES_NAMESPACE, typeName);
    }

    public String getName() {
        return name;
    }

    public QName getQname() {
        return qname;
    }

    /**
     * @throws IllegalArgumentException when no type has that name
     */
    public static IaType valueOfName(String name) {
        for (IaType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No IaType named " + name);
    }
}
