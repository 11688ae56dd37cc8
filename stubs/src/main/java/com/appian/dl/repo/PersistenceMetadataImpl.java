// Stand-in for the search library's persistence settings of an entity.
package com.appian.dl.repo;

public final class PersistenceMetadataImpl implements PersistenceMetadata {
    private final String idPropertyName;

    private PersistenceMetadataImpl(String idPropertyName) {
        this.idPropertyName = idPropertyName;
    }

    @Override
    public String getIdPropertyName() {
        return idPropertyName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String idPropertyName;

        public Builder idPropertyName(String idPropertyName) {
            this.idPropertyName = idPropertyName;
            return this;
        }

        public PersistenceMetadataImpl build() {
            return new PersistenceMetadataImpl(idPropertyName);
        }
    }
}
