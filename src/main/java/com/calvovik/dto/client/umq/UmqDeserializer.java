package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Custom deserializer to remap the {@link AbstractUmqPayload} correctly, based on the type.
 */
class UmqDeserializer extends JsonDeserializer<UmqPayload> {
    /**
     * JSON field names the deserializer reads; they must match the payload's property names.
     */
    private static final String NODE_TYPE = "type";
    private static final String NODE_REMOVAL = "removal";
    private static final String NODE_VALUE = "value";
}
