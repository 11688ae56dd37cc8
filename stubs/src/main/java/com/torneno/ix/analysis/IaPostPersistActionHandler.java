// Stand-in for the back end's Impact Analysis post-persist callback.
package com.torneno.ix.analysis;

public interface IaPostPersistActionHandler {
    void performPostPersistAction(IaPostPersistData postPersistData);
}
