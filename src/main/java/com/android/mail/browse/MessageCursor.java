/*
 * Wraps a raw cursor so each row is turned into a ConversationMessage by the message factory, and
 * gives access to the current row's message.
 */
package com.android.mail.browse;

import android.database.Cursor;

import com.android.mail.content.ObjectCursor;

/**
 * The messages of a conversation.
 */
public class MessageCursor extends ObjectCursor<ConversationMessage> {
    public MessageCursor(Cursor inner) {
        super(inner, ConversationMessage.FACTORY);
    }

    /** The message of the current row. */
    public ConversationMessage getMessage() {
        return getModel();
    }
}
