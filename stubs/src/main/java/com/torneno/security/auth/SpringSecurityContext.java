// Stand-in for the back end's sign-in context: the example host has one user, who may see everything.
package com.torneno.security.auth;

import java.util.function.Supplier;

public class SpringSecurityContext {
    public <T> T runAsAdmin(Supplier<T> action) {
        return SpringSecurityContextHelper.runAsAdmin(action);
    }
}
