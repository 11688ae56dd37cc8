// Stand-in for the back end's expression rule design object.
package com.torneno.suiteapi.rules;

public class FreeformRule {
    private final String uuid;

    public FreeformRule(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
