// Stand-in for the expression engine's parsed expression.
package com.torneno.core.expr;

public final class Parse {
    private final Tree parseTree;

    Parse(Tree parseTree) {
        this.parseTree = parseTree;
    }

    public Tree getParseTree() {
        return parseTree;
    }
}
