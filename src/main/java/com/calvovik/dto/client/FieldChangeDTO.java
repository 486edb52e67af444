package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * A FieldChangeDTO represents the user has change the field
 */
public class FieldChangeDTO extends AbstractDTO implements UserMessagePayload, UmqValue {
    /**
     * Event type of the field change, held as a plain string.
     */
    private String eventType;
    private String listId;
    private String itemTypeId;
    private String fieldId;
}
