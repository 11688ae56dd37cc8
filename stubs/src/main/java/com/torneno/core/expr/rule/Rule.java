// Stand-in for the expression engine's rule definition.
package com.torneno.core.expr.rule;

public class Rule {
    private final String uuid;
    private final String ruleExpression;
    private final RuleType type;
    private final boolean system;

    public Rule(String uuid, String ruleExpression, RuleType type, boolean system) {
        this.uuid = uuid;
        this.ruleExpression = ruleExpression;
        this.type = type;
        this.system = system;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public RuleType getType() {
        return type;
    }

    /**
     * @return true for a built-in function, which has no saved object
     */
    public boolean isSystem() {
        return system;
    }
}
