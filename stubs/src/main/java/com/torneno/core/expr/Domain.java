// Stand-in for the expression engine's variable domains.
package com.torneno.core.expr;

public enum Domain {
    /** local!name */
    LOCAL,
    /** a plain name, as in a keyword argument */
    DEFAULT
}
