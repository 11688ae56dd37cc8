// Stand-in for the search library's query.
package com.appian.dl.query.cdt;

/**
 * Selects the records that match its criteria.
 */
public final class CdtQuery {
    private final CdtCriteria criteria;

    private CdtQuery(CdtCriteria criteria) {
        this.criteria = criteria;
    }

    public CdtCriteria getCriteria() {
        return criteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private CdtCriteria criteria;

        public Builder criteria(CdtCriteria criteria) {
            this.criteria = criteria;
            return this;
        }

        /**
         * Asks for every matching record, in no particular order.
         */
        public Builder allUnsorted() {
            return this;
        }

        public CdtQuery build() {
            return new CdtQuery(criteria);
        }
    }
}
