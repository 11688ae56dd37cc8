// Stand-in for the search library's schema of record types.
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CdtSchema extends Schema<Datatype> {
    private CdtSchema(List<Entity<Datatype>> entities) {
        super(entities);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entity<Datatype>> entities = new ArrayList<>();

        @SafeVarargs
        public final Builder addEntities(Entity<Datatype>... entities) {
            this.entities.addAll(Arrays.asList(entities));
            return this;
        }

        public CdtSchema build() {
            return new CdtSchema(new ArrayList<>(entities));
        }
    }
}
