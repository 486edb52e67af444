/*
 * Base of the conversation view's rows. Each subclass reports one fixed type constant, which the
 * adapter uses directly as its view type.
 */
package com.android.mail.browse;

/**
 * An item of the conversation view: the conversation's header, a message, or a block of
 * collapsed messages.
 */
public abstract class RIQConversationOverlayItem extends ConversationOverlayItem {
    public static final int VIEW_TYPE_CONVERSATION_HEADER = 0;
    public static final int VIEW_TYPE_MESSAGE = 1;
    public static final int VIEW_TYPE_SUPER_COLLAPSED_BLOCK = 2;

    /** One of the VIEW_TYPE values. */
    public abstract int getType();
}
