package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * A single-instance enum that can be sent as a message payload; Jackson writes it as a JSON
 * object, not as its name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DataSourceStubDTO implements UserMessagePayload, UmqValue
{
    INSTANCE;
}
