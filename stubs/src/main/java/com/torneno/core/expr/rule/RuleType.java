// Stand-in for the expression engine's rule types.
package com.torneno.core.expr.rule;

public enum RuleType {
    FREEFORM,
    INTERFACE
}
