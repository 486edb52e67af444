package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Singleton stub payload, serialized as a JSON object.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PersonMetricsStubDTO implements UserMessagePayload, UmqValue {
    /**
     * The one instance; JsonFormat makes it serialize as a JSON object, not as a name string.
     */
    INSTANCE;
}
