// Stand-in for the search library's persistence settings of an entity.
package com.appian.dl.repo;

public interface PersistenceMetadata {
    /**
     * @return the name of the field that identifies a record
     */
    String getIdPropertyName();
}
