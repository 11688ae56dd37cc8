// Stand-in for Impact Analysis: reads precedents off the host's saved design objects.
package com.torneno.ix.analysis.index;

import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.host.DesignObjectStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The precedents of a saved object are the saved objects that its expression calls through
 * rule!NAME(...), anywhere in it.
 */
public class DesignObjectSearchService {
    private final DesignObjectStore store;

    public DesignObjectSearchService(DesignObjectStore store) {
        this.store = store;
    }

    /**
     * @return the precedents of each given object that is saved, kept only for the given types; an
     * object whose expression cannot be parsed has none
     */
    public Map<TypedUuid, ObjectPrecedents> getPrecedentsFiltered(Set<TypedUuid> typedUuids, Set<IaType> precedentTypes) {
        Map<TypedUuid, ObjectPrecedents> precedents = new HashMap<>();
        for (TypedUuid typedUuid : typedUuids) {
            DesignObjectStore.SavedObject object = store.get(typedUuid.getUuid());
            if (object == null || object.getType() != typedUuid.getType()) {
                continue;
            }
            Set<TypedUuid> objectPrecedents = new HashSet<>();
            for (String calledName : getCalledNames(object.getExpression())) {
                DesignObjectStore.SavedObject called = store.get(calledName);
                if (called != null && precedentTypes.contains(called.getType())) {
                    objectPrecedents.add(called.getTypedUuid());
                }
            }
            precedents.put(typedUuid, new ObjectPrecedents(objectPrecedents));
        }
        return precedents;
    }

    private static Set<String> getCalledNames(String expression) {
        Tree tree;
        try {
            tree = ParseFactory.create(expression).getParseTree();
        } catch (ScriptException e) {
            return new HashSet<>();
        }
        return tree.accept(new CalledNamesVisitor());
    }

    /**
     * Collects the NAME of every rule!NAME call; one instance visits the whole tree.
     */
    private static final class CalledNamesVisitor implements TreeVisitor<Set<String>> {
        private final Set<String> calledNames = new HashSet<>();

        @Override
        public void visit(FreeformRule ruleTree) {
            if ("rule".equals(ruleTree.getId().getNamespace())) {
                calledNames.add(ruleTree.getId().getName());
            }
        }

        @Override
        public void visitChildResult(Set<String> childResult) {
        }

        @Override
        public Set<String> getResult() {
            return calledNames;
        }

        @Override
        public TreeVisitor<Set<String>> createChildVisitor(TreeContext childTreeContext) {
            return this;
        }

        @Override
        public TreeContext createChildTreeContext(Tree childTree, int childTreeIndex, String keyword) {
            return null;
        }
    }
}
