package org.dorlerio.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * What the handlers of one server share: the class loader that recipes are loaded from and the
 * mapper that reads and writes the CBOR protocol.
 */
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = lombok.AccessLevel.PRIVATE)
public class RemotingContext {
    @Getter
    ClassLoader classLoader;

    // Set by the server; nothing reads it yet.
    boolean debug;

    // Made once, so that every messenger of this context shares its codec and buffers.
    ObjectMapper objectMapper = new ObjectMapper(new CBORFactory());

    public ObjectMapper objectMapper() {
        return objectMapper;
    }
}
