// Stand-in for the search server repository: an in-memory index of typed records.
package com.appian.dl.repo.es;

import com.appian.dl.query.cdt.CdtCriteria;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtQueryResult;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.google.common.collect.ImmutableList;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the records of each type in memory, keyed by the id property that the schema's entity of
 * the type names. A record is a {@link TypedValue} whose value is an Object[] in the type's field
 * order.
 */
public final class CdtRepoEsImpl implements CdtRepo {
    private static final Logger LOG = Logger.getLogger(CdtRepoEsImpl.class);

    /** Records by type id, then by record id. */
    private final Map<Long, Map<Object, TypedValue>> recordsByType = new HashMap<>();
    private Schema<Datatype> schema;

    private CdtRepoEsImpl(String indexName) {
        LOG.info("Created in-memory index " + indexName);
    }

    /**
     * Builds an index kept only in this process's memory: the client manager and replica count are
     * ignored, whereas the search server repository uses them to reach the server and keep copies
     * of the index there.
     */
    public static Builder builder(String indexName, ClientManager clientManager, int numberOfReplicas) {
        return new Builder(indexName);
    }

    @Override
    public synchronized CdtRepo withSchema(Schema<Datatype> schema) {
        this.schema = schema;
        return this;
    }

    @Override
    public synchronized void persist(CdtPersistRequest request) {
        for (TypedValue record : request.getUpserts()) {
            Entity<Datatype> entity = getEntity(record.getTypeId());
            Datatype datatype = entity.getType();
            int idIndex = datatype.getFieldIndex(entity.getPersistenceMetadata().getIdPropertyName());
            Object id = ((Object[]) record.getValue())[idIndex];
            recordsByType.computeIfAbsent(datatype.getId(), typeId -> new LinkedHashMap<>()).put(id, record);
        }
    }

    @Override
    public synchronized CdtQueryResult query(CdtQueryRequest request) {
        Datatype datatype = request.getDatatype();
        return new CdtQueryResult(recordsOf(datatype).values().stream()
                .filter(record -> request.getQuery().getCriteria().matches(datatype, (Object[]) record.getValue()))
                .collect(ImmutableList.toImmutableList()));
    }

    @Override
    public synchronized void deleteDataByCriteria(Datatype datatype, CdtCriteria criteria) {
        recordsOf(datatype).values().removeIf(record -> criteria.matches(datatype, (Object[]) record.getValue()));
    }

    @Override
    public synchronized void deleteData() {
        recordsByType.clear();
    }

    @Override
    public synchronized long count() {
        return recordsByType.values().stream().mapToLong(Map::size).sum();
    }

    private Map<Object, TypedValue> recordsOf(Datatype datatype) {
        return recordsByType.getOrDefault(datatype.getId(), new HashMap<>());
    }

    private Entity<Datatype> getEntity(Long typeId) {
        if (schema == null) {
            throw new IllegalStateException("The index has no schema");
        }
        return schema.getEntities().stream()
                .filter(entity -> entity.getType().getId().equals(typeId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entity of type " + typeId + " in the schema"));
    }

    public static final class Builder {
        private final String indexName;

        private Builder(String indexName) {
            this.indexName = indexName;
        }

        /**
         * This and the three settings below only return the builder, so shards, start-up
         * initialization, asynchronous reindexing and the index version have no effect here; each
         * build starts with no records.
         */
        public Builder setNumberOfShards(int numberOfShards) {
            return this;
        }

        public Builder initializeOnStart() {
            return this;
        }

        public Builder reindexAsync() {
            return this;
        }

        public Builder setVersion(int version) {
            return this;
        }

        public CdtRepoEsImpl build() {
            return new CdtRepoEsImpl(indexName);
        }
    }
}
