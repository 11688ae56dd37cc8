// Stand-in for the back end's interface design object.
package com.torneno.rules.interfaces;

public class Interface {
    private final String uuid;
    private final boolean offlineEnabled;
    private final Integer versionId;

    public Interface(String uuid, boolean offlineEnabled, Integer versionId) {
        this.uuid = uuid;
        this.offlineEnabled = offlineEnabled;
        this.versionId = versionId;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean getOfflineEnabled() {
        return offlineEnabled;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
