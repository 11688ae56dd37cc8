// Stand-in for the search library's query criteria.
package com.appian.dl.query.cdt;

import com.torneno.suiteapi.type.Datatype;

/**
 * A condition on the records of one type.
 */
public interface CdtCriteria {
    /**
     * @param datatype the type of the record
     * @param record the record's field values, in the type's field order
     */
    boolean matches(Datatype datatype, Object[] record);
}
