// Stand-in for the search library's typed value factories.
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;

public final class TypedValues {
    private TypedValues() {
    }

    /**
     * @return a list of strings, held as a String[]
     */
    public static TypedValue tvStringList(Collection<String> strings) {
        return new TypedValue(AppianTypeLong.LIST_OF_STRING, strings.toArray(new String[0]));
    }
}
