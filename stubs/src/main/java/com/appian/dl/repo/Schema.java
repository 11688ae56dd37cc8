// Stand-in for the search library's schema: the entities that a repo stores.
package com.appian.dl.repo;

import java.util.List;

public class Schema<T> {
    private final List<Entity<T>> entities;

    protected Schema(List<Entity<T>> entities) {
        this.entities = entities;
    }

    public List<Entity<T>> getEntities() {
        return entities;
    }
}
