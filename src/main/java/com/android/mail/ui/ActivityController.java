package com.android.mail.ui;

import com.android.mail.providers.Conversation;

/**
 * Everything the mail screen controls: the list, the conversations, folders, accounts and the
 * drawer. The conversation pager reports back to it.
 */
public interface ActivityController extends ConversationListCallbacks, ConversationUpdater,
        FolderController, AccountController, RecentFolderController, DrawerController,
        FolderSelector, ErrorListener, ViewMode.ModeChangeListener, ConversationSetObserver {

    /** The pager moved to this conversation. */
    void setCurrentConversation(Conversation conversation);

    /** The conversation shown has been read by the user. */
    void onConversationSeen();
}
