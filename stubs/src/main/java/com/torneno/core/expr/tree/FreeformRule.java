// Stand-in for the expression engine's node of a rule call.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;

/**
 * A call of a rule: rule!NAME(...) calls a saved object, a!name(...) a system rule.
 */
public class FreeformRule extends Tree {
    public FreeformRule(Id id) {
        super(id);
    }
}
