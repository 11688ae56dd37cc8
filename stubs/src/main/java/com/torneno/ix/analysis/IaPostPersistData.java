// Stand-in for the back end's Impact Analysis post-persist change record.
package com.torneno.ix.analysis;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;

import java.util.Set;

/**
 * One change that Impact Analysis has persisted, handed to every post-persist action handler.
 */
public class IaPostPersistData {

    /**
     * How the change reached Impact Analysis.
     */
    public enum Mode {
        BULK_LOAD,
        INCREMENTAL_UPDATE,
        SYNCHRONOUS_UPDATE
    }

    private final Mode mode;
    private final ChangeType changeType;
    private final Set<TypedUuid> objectTypedUuids;
    private final String userUuid;
    private final Long timestamp;

    public IaPostPersistData(Mode mode, ChangeType changeType, Set<TypedUuid> objectTypedUuids, String userUuid, Long timestamp) {
        this.mode = mode;
        this.changeType = changeType;
        this.objectTypedUuids = objectTypedUuids;
        this.userUuid = userUuid;
        this.timestamp = timestamp;
    }

    public Mode getMode() {
        return mode;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public Set<TypedUuid> getObjectTypedUuids() {
        return objectTypedUuids;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
