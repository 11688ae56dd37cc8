// Stand-in for the expression engine's parse tree node.
package com.torneno.core.expr;

import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed expression: a call with its arguments, a variable or a literal.
 */
public class Tree {
    private final Id id;
    private final List<Tree> children = new ArrayList<>();
    private final List<String> keywords = new ArrayList<>();
    private LetBinding letBinding;

    /**
     * @param id the called function or rule, or the variable; null for a literal
     */
    public Tree(Id id) {
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    /**
     * @return the binding when this tree is a keyword argument's value, else null
     */
    public LetBinding getLetBinding() {
        return letBinding;
    }

    void addChild(Tree child, String keyword, LetBinding childLetBinding) {
        child.letBinding = childLetBinding;
        children.add(child);
        keywords.add(keyword);
    }

    /**
     * Visits this node, then each child with the child context and child visitor that the visitor
     * makes for it, handing the child's result back to the visitor.
     *
     * @return the visitor's result
     */
    public <T> T accept(TreeVisitor<T> visitor) {
        if (this instanceof FreeformRule) {
            visitor.visit((FreeformRule) this);
        }
        for (int i = 0; i < children.size(); i++) {
            Tree child = children.get(i);
            TreeContext childTreeContext = visitor.createChildTreeContext(child, i, keywords.get(i));
            visitor.visitChildResult(child.accept(visitor.createChildVisitor(childTreeContext)));
        }
        return visitor.getResult();
    }
}
