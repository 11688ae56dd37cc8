// Stand-in for the search library's stored entity: a type and how its records persist.
package com.appian.dl.repo;

public class Entity<T> {
    private final T type;
    private final PersistenceMetadata persistenceMetadata;

    protected Entity(T type, PersistenceMetadata persistenceMetadata) {
        this.type = type;
        this.persistenceMetadata = persistenceMetadata;
    }

    public T getType() {
        return type;
    }

    public PersistenceMetadata getPersistenceMetadata() {
        return persistenceMetadata;
    }
}
