// Stand-in for the expression engine's rule repository, over the host's saved design objects.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Id;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.IaType;

/**
 * Resolves rule!NAME to the saved interface or expression rule NAME, and a!name to a system rule.
 */
public class RuleRepository {
    private final DesignObjectStore store;

    public RuleRepository(DesignObjectStore store) {
        this.store = store;
    }

    /**
     * @return the saved object as a rule, or null when none has that uuid
     */
    public Rule getRuleByUuid(String uuid) {
        DesignObjectStore.SavedObject object = store.get(uuid);
        if (object == null) {
            return null;
        }
        return new Rule(uuid, object.getExpression(),
                object.getType() == IaType.INTERFACE ? RuleType.INTERFACE : RuleType.FREEFORM, false);
    }

    /**
     * @return the rule that the id calls, or null when it names no saved object or system rule
     */
    public Rule getRuleById(Id id) {
        if ("a".equals(id.getNamespace())) {
            return new Rule(id.toString(), null, RuleType.FREEFORM, true);
        }
        return "rule".equals(id.getNamespace()) ? getRuleByUuid(id.getName()) : null;
    }
}
