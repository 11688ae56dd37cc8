// Stand-in for the expression engine's node of an a!localVariables call.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;

public class LocalVariables extends Tree {
    public static final Id FN_ID = new Id("a", "localVariables");

    public LocalVariables() {
        super(FN_ID);
    }
}
