package com.calvovik.dto.client;

/**
 * Kinds of mail item id that a delayed action can refer to, including UNKNOWN.
 */
public enum DelayedActionItemIdType
{
    UNKNOWN,
    IMAP_UID,
    GMAIL_MESSAGE_ID,
    Office365_REST_ID,
    EXCHANGE_EWS_ID
}
