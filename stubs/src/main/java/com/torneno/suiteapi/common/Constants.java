// Stand-in for the back end's common constants.
package com.torneno.suiteapi.common;

public final class Constants {
    public static final Integer SORT_ORDER_ASCENDING = 0;

    private Constants() {
    }
}
