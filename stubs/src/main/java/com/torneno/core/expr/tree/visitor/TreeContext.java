// Stand-in for the expression engine's context of a parse tree node.
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;

public interface TreeContext {
    TreeContext childTreeContext(Tree childTree, int childTreeIndex, String keyword);
}
