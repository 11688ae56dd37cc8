// Stand-in for the back end's checked exception for a content object that does not exist.
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {
    public InvalidContentException(String message) {
        super(message);
    }
}
