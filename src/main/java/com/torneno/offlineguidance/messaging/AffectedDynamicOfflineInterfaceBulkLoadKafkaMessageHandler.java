/*
 * Converts bulk-load tokens to and from Kafka byte values using Transit MessagePack. Writing looks
 * up the marshaller by token class, and reading looks it up by the marshaller's tag, so the tag
 * written is the tag read back. Each call builds fresh handler maps and a fresh writer or reader.
 */
package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class AffectedDynamicOfflineInterfaceBulkLoadKafkaMessageHandler implements KafkaMessageHandler<AffectedDynamicOfflineInterfaceBulkLoadMessageToken> {

    @Override
    public byte[] toKafkaMessageValue(AffectedDynamicOfflineInterfaceBulkLoadMessageToken obj) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The write handler map is keyed by the token class, so the marshaller's tag and rep
        // decide the bytes.
        Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, getWriteHandlers());
        writer.write(obj);
        return out.toByteArray();
    }

    @Override
    public AffectedDynamicOfflineInterfaceBulkLoadMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
            Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, inputStream, getReadHandlers());
            // The reader dispatches on the tag to the marshaller's fromRep, which throws for any
            // version other than 1.
            return (AffectedDynamicOfflineInterfaceBulkLoadMessageToken) reader.read();
        }
    }

    @Override
    public Class<?> getSupportedMessageType() {
        return AffectedDynamicOfflineInterfaceBulkLoadMessageToken.class;
    }

    protected Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
        return ImmutableMap.of(
            AffectedDynamicOfflineInterfaceBulkLoadMessageToken.class, new AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller());
    }

    /**
     * Keyed by the same tag string that the marshaller's tag method writes.
     */
    protected Map<String, ReadHandler<?, ?>> getReadHandlers() {
        return ImmutableMap.of(
            AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller.DYNAMIC_OFFLINE_INTERFACE_BULK_LOAD_MESSAGE_TOKEN_TAG, new AffectedDynamicOfflineInterfaceBulkLoadMessageTransitMarshaller());
    }
}
