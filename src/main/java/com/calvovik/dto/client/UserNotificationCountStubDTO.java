/*
 * Single-value enum used as a marker payload for notification counts.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Shape.OBJECT makes Jackson write this enum as a JSON object instead of its name string.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum UserNotificationCountStubDTO implements UserMessagePayload, UmqValue
{
    INSTANCE
}
