/*
 * Decodes a UMQ payload in two passes: it reads the JSON object as a tree, then uses its type to
 * choose the value class.
 */
package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Custom deserializer to remap the {@link AbstractUmqPayload} correctly, based on the type.
 */
class UmqDeserializer extends JsonDeserializer<UmqPayload> {
    private static final String NODE_TYPE = "type";
    private static final String NODE_REMOVAL = "removal";
    private static final String NODE_VALUE = "value";

    @Override
    public UmqPayload deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        ObjectCodec codec = parser.getCodec();
        JsonNode node = codec.readTree(parser);
        // The type field must match a UmqType constant name exactly, e.g. "TASK"; valueOf throws
        // IllegalArgumentException for any other text.
        UmqType type = UmqType.valueOf(node.get(NODE_TYPE).asText());
        // Decodes value with the class bound to that type, so TASK yields a TaskDTO.
        UmqValue value = codec.treeToValue(node.get(NODE_VALUE), type.getValueClass());
        // path returns a missing node rather than null, so an absent removal flag reads as false.
        return new UmqPayload(type, node.path(NODE_REMOVAL).asBoolean(false), value);
    }
}
