/*
 * Kinds of calculation request. The names are written into messages as text and read back by name.
 */
package com.torneno.offlineguidance.messaging;

public enum AffectedDynamicOfflineInterfaceMessageType {
    upsert,
    delete,
}
