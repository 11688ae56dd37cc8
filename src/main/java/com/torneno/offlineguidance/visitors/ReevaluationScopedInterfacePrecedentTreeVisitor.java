/*
 * Collects the user-defined freeform rules and interfaces an expression tree calls, skipping calls
 * inside first-level declarations of a top-level localVariables call. The root visitor creates the
 * result set. Each child visitor receives that same set by reference along with its child context,
 * so additions at any depth land in one set, and getResult on the root returns them all.
 */
package com.torneno.offlineguidance.visitors;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

public class ReevaluationScopedInterfacePrecedentTreeVisitor implements TreeVisitor<Set<TypedUuid>> {

    private final Function<Id, Rule> ruleResolver;
    private final ReevaluationScopedInterfacePrecedentTreeContext treeContext;
    /**
     * Shared by reference with every child visitor created from this one.
     */
    private final Set<TypedUuid> results;


    public ReevaluationScopedInterfacePrecedentTreeVisitor(final Function<Id, Rule> ruleResolver, final ReevaluationScopedInterfacePrecedentTreeContext treeContext) {
        this.ruleResolver = ruleResolver;
        this.treeContext = treeContext;
        this.results = new HashSet<>();
    }

    public ReevaluationScopedInterfacePrecedentTreeVisitor(final Function<Id, Rule> ruleResolver, final ReevaluationScopedInterfacePrecedentTreeContext treeContext, final Set<TypedUuid> childrenResults) {
        this.ruleResolver = ruleResolver;
        this.treeContext = treeContext;
        this.results = childrenResults;
    }

    @Override
    public void visit(final FreeformRule ruleTree) {
        final Rule rule = ruleResolver.apply(ruleTree.getId());
        // System rules are never recorded.
        if (!rule.isSystem()) {
            // Skipped only when the root is a localVariables call and this call sits under a
            // first-level local or default declaration; when the root is any other function, every
            // call is recorded.
            final boolean isTopLevel = treeContext.isInsideTopLevelLocalVariablesCall() && treeContext.isInTopLevelLocalVariableDeclaration();
            if (!isTopLevel) {
                // Rules of other types pass through unrecorded.
                if (RuleType.FREEFORM.equals(rule.getType())) {
                    results.add(new TypedUuid(IaType.FREEFORM_RULE, rule.getUuid()));
                } else if(RuleType.INTERFACE.equals(rule.getType())) {
                    results.add(new TypedUuid(IaType.INTERFACE, rule.getUuid()));
                }
            }
        }
    }

    @Override
    public void visitChildResult(final Set<TypedUuid> childResult) {
        // do nothing, child visitors add to the shared results set
    }

    @Override
    public Set<TypedUuid> getResult() {
        return results;
    }

    @Override
    public TreeVisitor<Set<TypedUuid>> createChildVisitor(final TreeContext childTreeContext) {
        // The cast holds because createChildTreeContext below always produces contexts of this
        // type.
        return new ReevaluationScopedInterfacePrecedentTreeVisitor(ruleResolver, (ReevaluationScopedInterfacePrecedentTreeContext) childTreeContext, results);
    }

    @Override
    public TreeContext createChildTreeContext(final Tree childTree, final int childTreeIndex, final String keyword) {
        return treeContext.childTreeContext(childTree, childTreeIndex, keyword);
    }
}
