// Stand-in for the expression engine's identifier of a function, rule or variable.
package com.torneno.core.expr;

import java.util.Objects;

/**
 * A name in a namespace, written namespace!name.
 */
public final class Id {
    private final String namespace;
    private final String name;

    public Id(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Id that = (Id) o;
        return Objects.equals(namespace, that.namespace) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }

    @Override
    public String toString() {
        return namespace + "!" + name;
    }
}
