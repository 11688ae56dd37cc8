// Stand-in for the back end's sign-in helper: the example host has one user, who may see everything.
package com.torneno.security.auth;

import java.util.function.Supplier;

public final class SpringSecurityContextHelper {
    private SpringSecurityContextHelper() {
    }

    /**
     * Runs the action as the system administrator.
     */
    public static <T> T runAsAdmin(Supplier<T> action) {
        return action.get();
    }
}
