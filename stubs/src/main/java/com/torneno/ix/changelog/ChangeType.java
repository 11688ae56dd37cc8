// Stand-in for the back end's Impact Analysis change type.
package com.torneno.ix.changelog;

public enum ChangeType {
    upsert,
    delete
}
