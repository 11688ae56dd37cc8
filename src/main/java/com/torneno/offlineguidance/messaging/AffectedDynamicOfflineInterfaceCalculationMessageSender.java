/*
 * Contract for asking that the interfaces affected by a set of changed objects be recalculated for
 * a given user and time.
 */
package com.torneno.offlineguidance.messaging;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Set;

public interface AffectedDynamicOfflineInterfaceCalculationMessageSender {
    void calculateAffectedDynamicOfflineInterfaces(AffectedDynamicOfflineInterfaceMessageType messageType, Set<TypedUuid> objectTypedUuids, String userUuid, Long timestamp) throws Exception;
}
