// Stand-in for the search library's write request.
package com.appian.dl.repo.cdt;

import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records to insert, or to replace where a record with the same id is stored.
 */
public final class CdtPersistRequest {
    private final List<TypedValue> upserts;

    private CdtPersistRequest(List<TypedValue> upserts) {
        this.upserts = upserts;
    }

    public List<TypedValue> getUpserts() {
        return upserts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<TypedValue> upserts = new ArrayList<>();

        public Builder upsert(TypedValue[] records) {
            upserts.addAll(Arrays.asList(records));
            return this;
        }

        public CdtPersistRequest build() {
            return new CdtPersistRequest(new ArrayList<>(upserts));
        }
    }
}
