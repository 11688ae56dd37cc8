// Stand-in for the search library's field filters.
package com.appian.dl.query.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * A condition on one field of a record, compared with a list of values.
 */
public final class CdtFilter implements CdtCriteria {
    private final String field;
    private final Set<Object> values;
    private final BiPredicate<Object, Set<Object>> test;

    private CdtFilter(String field, TypedValue valueList, BiPredicate<Object, Set<Object>> test) {
        this.field = field;
        this.values = Arrays.stream((Object[]) valueList.getValue()).collect(Collectors.toSet());
        this.test = test;
    }

    /**
     * Matches a record whose field value is one of the list.
     */
    public static CdtFilter in(String field, TypedValue valueList) {
        return new CdtFilter(field, valueList, (fieldValue, values) -> values.contains(fieldValue));
    }

    /**
     * Matches a record whose list field holds at least one value of the list.
     */
    public static CdtFilter containsAny(String field, TypedValue valueList) {
        return new CdtFilter(field, valueList,
                (fieldValue, values) -> fieldValue != null && Arrays.stream((Object[]) fieldValue).anyMatch(values::contains));
    }

    @Override
    public boolean matches(Datatype datatype, Object[] record) {
        return test.test(record[datatype.getFieldIndex(field)], values);
    }
}
