// Stand-in for the back end's checked exception for a content type that is not known.
package com.torneno.suiteapi.content.exceptions;

public class InvalidTypeMaskException extends Exception {
    public InvalidTypeMaskException(String message) {
        super(message);
    }
}
