// Stand-in for the back end's ids of its built-in types.
package com.torneno.type;

public final class AppianTypeLong {
    public static final long STRING = 1L;
    public static final long LIST_OF_STRING = 2L;

    private AppianTypeLong() {
    }
}
