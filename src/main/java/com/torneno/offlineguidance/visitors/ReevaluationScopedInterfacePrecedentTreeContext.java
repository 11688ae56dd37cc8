/*
 * Tree context that tells a visitor, for each node, whether the root expression is a
 * localVariables call and whether the node lies under a first-level local or default declaration.
 * The root is built once with buildTopMostContext. Each child is derived from its parent through
 * the Builder, copying the localVariables flag and settling the declaration flag on the first
 * level below the root.
 */
package com.torneno.offlineguidance.visitors;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.LocalVariables;
import com.torneno.core.expr.tree.visitor.TreeContext;

import java.util.Objects;

public final class ReevaluationScopedInterfacePrecedentTreeContext implements TreeContext {

    private ReevaluationScopedInterfacePrecedentTreeContext parentTreeContext;
    private boolean inTopLevelLocalVariablesCall;
    /**
     * Null only in the root context; a Boolean so the first child level can tell the flag is still
     * undecided.
     */
    private Boolean inTopLevelLocalVariableDeclaration;

    private ReevaluationScopedInterfacePrecedentTreeContext(final Builder builder) {
        this.parentTreeContext = builder.parentTreeContext;
        this.inTopLevelLocalVariablesCall = builder.inTopLevelLocalVariablesCall;
        this.inTopLevelLocalVariableDeclaration = builder.inTopLevelLocalVariableDeclaration;
    }

    public boolean isInsideTopLevelLocalVariablesCall() {
        return inTopLevelLocalVariablesCall;
    }

    public Boolean isInTopLevelLocalVariableDeclaration() {
        return inTopLevelLocalVariableDeclaration;
    }

    @Override
    public TreeContext childTreeContext(final Tree childTree, final int childTreeIndex, final String keyword) {
        // Index and keyword are ignored; a fresh Builder per child keeps sibling contexts from
        // sharing builder state.
        return new Builder().buildChildTreeContext(this, childTree);
    }

    public boolean isTopMostTreeContext() {
        return parentTreeContext == null;
    }

    public static class Builder {
        private ReevaluationScopedInterfacePrecedentTreeContext parentTreeContext;
        private Tree tree;
        private boolean inTopLevelLocalVariablesCall;
        private Boolean inTopLevelLocalVariableDeclaration;

        public Builder tree(final Tree tree) {
            this.tree = tree;
            return this;
        }

        public Builder isInsideTopLevelLocalVariablesCall() {
            // true only when the tree is a localVariables call without a parent context
            final Id treeId = tree.getId();
            // On a fresh Builder parentTreeContext is still null here, so the flag depends only on
            // the root id; tree must be set first or getId fails with a NullPointerException.
            inTopLevelLocalVariablesCall = parentTreeContext == null && Objects.equals(treeId, LocalVariables.FN_ID);
            return this;
        }

        public ReevaluationScopedInterfacePrecedentTreeContext buildTopMostContext() {
            // Cleared after the flag above was computed, so a root context never has a parent or a
            // decided declaration flag.
            parentTreeContext = null;
            inTopLevelLocalVariableDeclaration = null;
            return new ReevaluationScopedInterfacePrecedentTreeContext(this);
        }

        public ReevaluationScopedInterfacePrecedentTreeContext buildChildTreeContext(final ReevaluationScopedInterfacePrecedentTreeContext parentTreeContext, final Tree childTree) {
            this.parentTreeContext = parentTreeContext;
            this.tree = childTree;
            inTopLevelLocalVariablesCall = parentTreeContext.inTopLevelLocalVariablesCall;
            final boolean isLocalVariableDeclaration = tree.getLetBinding() != null && (tree.getLetBinding().isDomain(Domain.LOCAL) || tree.getLetBinding().isDomain(Domain.DEFAULT));
            // Example: a root child with a local-domain let binding gets true, and every node
            // beneath it inherits true whatever its own binding; a root child without a binding
            // gets false, which its descendants keep too.
            this.inTopLevelLocalVariableDeclaration = parentTreeContext.inTopLevelLocalVariableDeclaration == null ? isLocalVariableDeclaration : parentTreeContext.inTopLevelLocalVariableDeclaration;
            return new ReevaluationScopedInterfacePrecedentTreeContext(this);
        }
    }
}
