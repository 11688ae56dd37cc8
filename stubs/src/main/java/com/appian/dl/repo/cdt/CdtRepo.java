// Stand-in for the search library's repository of typed records.
package com.appian.dl.repo.cdt;

import com.appian.dl.query.cdt.CdtCriteria;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

public interface CdtRepo {
    /**
     * @return this repository, storing and reading records by the entities of the schema
     */
    CdtRepo withSchema(Schema<Datatype> schema);

    void persist(CdtPersistRequest request);

    CdtQueryResult query(CdtQueryRequest request);

    void deleteDataByCriteria(Datatype datatype, CdtCriteria criteria);

    /**
     * Deletes every record.
     */
    void deleteData();

    /**
     * @return how many records are stored
     */
    long count();
}
