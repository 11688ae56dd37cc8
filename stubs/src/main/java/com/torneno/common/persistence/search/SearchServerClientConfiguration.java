// Stand-in for the back end's search server client settings.
package com.torneno.common.persistence.search;

public class SearchServerClientConfiguration {
    /** Setting: how many search server nodes there are. */
    public static final String NUMBER_OF_NODES_SETTING = "search.server.nodes";

    public int getNumberOfNodes() {
        return Integer.getInteger(NUMBER_OF_NODES_SETTING, 1);
    }
}
