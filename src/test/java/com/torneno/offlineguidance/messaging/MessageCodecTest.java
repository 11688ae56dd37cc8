/*
 * Round-trips both message tokens through their Kafka message handlers and checks that each
 * marshaller refuses a representation whose leading version is 2. A calculation token holds a
 * message type, a set of typed uuids, a user and a timestamp. A bulk-load token is built with no
 * arguments.
 */
package com.torneno.offlineguidance.messaging;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MessageCodecTest {

    @Test
    public void calculationTokenReadsBackEqual() throws Exception {
        AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler handler = new AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler();
        AffectedDynamicOfflineInterfaceCalculationMessageToken token = AffectedDynamicOfflineInterfaceCalculationMessageToken.fromV1(
                AffectedDynamicOfflineInterfaceMessageType.delete,
                ImmutableSet.of(new TypedUuid(IaType.INTERFACE, "IF"), new TypedUuid(IaType.FREEFORM_RULE, "R1")),
                "user-1", 1700000000000L);

        // Only equality after encoding and decoding is checked, so the exact byte layout is not
        // pinned.
        assertEquals(token, handler.fromKafkaMessageValue(handler.toKafkaMessageValue(token)));
    }

    @Test
    public void bulkLoadTokenReadsBackEqual() throws Exception {
        AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler handler = new AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler();
        AffectedDynamicOfflineInterfaceBulkLoadMessageToken token = AffectedDynamicOfflineInterfaceBulkLoadMessageToken.fromV1();

        assertEquals(token, handler.fromKafkaMessageValue(handler.toKafkaMessageValue(token)));
    }

    @Test
    public void repsOfAnotherVersionAreRefused() {
        // The rep lists version, type name, uuid list, user and timestamp. Only the leading 2
        // marks it as another version.
        assertThrows(IllegalArgumentException.class, () -> new AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller()
                .fromRep(ImmutableList.of(2L, "upsert", ImmutableList.of(), "user-1", 1L)));
        // The bulk-load rep is just its version.
        assertThrows(IllegalArgumentException.class, () -> new AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller()
                .fromRep(ImmutableList.of(2L)));
    }
}
