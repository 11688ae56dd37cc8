// Stand-in for the search library's entity of a record type.
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.torneno.suiteapi.type.Datatype;

public final class CdtEntity extends Entity<Datatype> {
    private CdtEntity(Datatype datatype, PersistenceMetadata persistenceMetadata) {
        super(datatype, persistenceMetadata);
    }

    public static Entity<Datatype> entity(Datatype datatype, PersistenceMetadata persistenceMetadata) {
        return new CdtEntity(datatype, persistenceMetadata);
    }
}
