/*
 * How the conversation list reports selection, contextual-action-bar mode and scroll position to
 * its host, and how it reads back the cursor and the current conversation. Scroll positions are
 * kept per folder URI, so returning to a folder can restore where it was.
 */
package com.android.mail.ui;

import android.os.Parcelable;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;

/**
 * What the conversation list asks of its host.
 */
public interface ConversationListCallbacks {
    /** The user picked a conversation; inLoaderCallbacks tells whether a loader is running. */
    void onConversationSelected(Conversation conversation, boolean inLoaderCallbacks);

    ConversationCursor getConversationListCursor();

    Conversation getCurrentConversation();

    void onCabModeEntered();

    void onCabModeExited();

    void setConversationListScrollPosition(String folderUri, Parcelable savedPosition);

    Parcelable getConversationListScrollPosition(String folderUri);
}
