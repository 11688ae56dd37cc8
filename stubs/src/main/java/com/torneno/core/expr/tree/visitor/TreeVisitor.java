// Stand-in for the expression engine's parse tree visitor.
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.FreeformRule;

public interface TreeVisitor<T> {
    void visit(FreeformRule ruleTree);

    void visitChildResult(T childResult);

    T getResult();

    TreeVisitor<T> createChildVisitor(TreeContext childTreeContext);

    TreeContext createChildTreeContext(Tree childTree, int childTreeIndex, String keyword);
}
