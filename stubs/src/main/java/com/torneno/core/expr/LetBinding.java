// Stand-in for the expression engine's binding of a value to a name.
package com.torneno.core.expr;

/**
 * Marks a tree that is the value of a keyword argument: name: value or local!name: value.
 */
public final class LetBinding {
    private final Domain domain;

    public LetBinding(Domain domain) {
        this.domain = domain;
    }

    public boolean isDomain(Domain domain) {
        return this.domain == domain;
    }
}
