// Stand-in for the search library's read request.
package com.appian.dl.repo.cdt;

import com.appian.dl.query.cdt.CdtQuery;
import com.torneno.suiteapi.type.Datatype;

/**
 * A query on the records of one type.
 */
public final class CdtQueryRequest {
    private final Datatype datatype;
    private final CdtQuery query;

    private CdtQueryRequest(Datatype datatype, CdtQuery query) {
        this.datatype = datatype;
        this.query = query;
    }

    public Datatype getDatatype() {
        return datatype;
    }

    public CdtQuery getQuery() {
        return query;
    }

    public static Builder request(Datatype datatype, CdtQuery query) {
        return new Builder(datatype, query);
    }

    public static final class Builder {
        private final Datatype datatype;
        private final CdtQuery query;

        private Builder(Datatype datatype, CdtQuery query) {
            this.datatype = datatype;
            this.query = query;
        }

        public CdtQueryRequest build() {
            return new CdtQueryRequest(datatype, query);
        }
    }
}
