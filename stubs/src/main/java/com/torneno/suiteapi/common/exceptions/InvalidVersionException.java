// Stand-in for the back end's checked exception for a content version that does not exist.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends Exception {
    public InvalidVersionException(String message) {
        super(message);
    }
}
