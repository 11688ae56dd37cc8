// Stand-in for the back end's checked exception for content that the user may not see.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
    public PrivilegeException(String message) {
        super(message);
    }
}
