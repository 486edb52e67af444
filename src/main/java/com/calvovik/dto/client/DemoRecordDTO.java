package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Tracks one demo account: its user id and email, owning user, error text, timestamps and
 * lifecycle status. It can be sent as a message payload.
 */
public class DemoRecordDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{
    private String demoUserId;

    private String demoEmail;

    private String errorMessage;

    private String userId;

    /**
     * Boxed so it may be null, unlike the primitive createdTime, which defaults to 0.
     */
    private Long lastUsedTime;

    private Long lastResetTime;

    private long createdTime;

    private DemoRecordStatus status;

    public enum DemoRecordStatus
    {
        CREATING,
        RESETTING,
        ACTIVE,
        DELETED,
        FAILED
    }
}
