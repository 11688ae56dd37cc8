package com.torneno.offlineguidance.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.offlineguidance.utils.TypedUuidTransitMarshaller;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Handles the marshalling and reading of messages from the affected dynamic offline interface token messages to Kafka
 */
public class AffectedDynamicOfflineInterfaceCalculationKafkaMessageHandler implements KafkaMessageHandler<AffectedDynamicOfflineInterfaceCalculationMessageToken> {
    /**
     * Encodes the token as MessagePack transit. Each call builds a new writer and buffer, so no
     * state is shared between messages.
     */
    @Override
    public byte[] toKafkaMessageValue(AffectedDynamicOfflineInterfaceCalculationMessageToken obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The write handlers must cover both the token and TypedUuid, because the token's rep
        // nests TypedUuid values the writer could not otherwise encode.
        Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, getWriteHandlers());
        writer.write(obj);
        return out.toByteArray();
    }

    /**
     * Reverses toKafkaMessageValue. The read handler keys must match the tags the write handlers
     * emit, or reader.read() does not yield a token and the cast below fails.
     */
    @Override
    public AffectedDynamicOfflineInterfaceCalculationMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
            Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, inputStream, getReadHandlers());
            return (AffectedDynamicOfflineInterfaceCalculationMessageToken) reader.read();
        }
    }

    @Override
    public Class<?> getSupportedMessageType() {
        return AffectedDynamicOfflineInterfaceCalculationMessageToken.class;
    }

    /**
     * Returns the {@link WriteHandler}s for transit serialization of {@link AffectedDynamicOfflineInterfaceCalculationMessageToken}
     * message objects, registered with their class as keys.
     * @return {@link WriteHandler}s for transit serialization of {@link AffectedDynamicOfflineInterfaceCalculationMessageToken}.
     */
    protected Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
        // Keys are classes, and transit picks the handler by the runtime class of each value it
        // writes.
        return ImmutableMap.of(
                AffectedDynamicOfflineInterfaceCalculationMessageToken.class, new AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller(),
                TypedUuid.class, new TypedUuidTransitMarshaller()
        );
    }

    /**
     * Returns the {@link ReadHandler}s for transit serialization of {@link AffectedDynamicOfflineInterfaceCalculationMessageToken}
     * message objects, registered with their tag and value.
     * @return {@link ReadHandler}s for transit serialization of {@link AffectedDynamicOfflineInterfaceCalculationMessageToken}.
     */
    protected Map<String, ReadHandler<?, ?>> getReadHandlers() {
        // Keys are the strings each handler's tag() writes. A read handler is used only when its
        // key equals that tag exactly.
        return ImmutableMap.of(
                AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller.AFFECTED_DYNAMIC_OFFLINE_INTERFACE_MESSAGE_TOKEN_TAG, new AffectedDynamicOfflineInterfaceCalculationMessageTransitMarshaller(),
                TypedUuidTransitMarshaller.TYPED_UUID_MESSAGE_TOKEN_TAG, new TypedUuidTransitMarshaller()
        );
    }
}
