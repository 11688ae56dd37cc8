// Stand-in for the back end's checked exception for an expression that cannot be parsed.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
