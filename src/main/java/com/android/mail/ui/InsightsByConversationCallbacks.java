/*
 * Lets views fetch a message's insights by the message's server id, and register to be told when
 * the insight lists are rebuilt.
 */
package com.android.mail.ui;

import android.database.DataSetObserver;

import com.android.emailcommon.provider.EmailContent;

import java.util.List;

/**
 * The insights of the messages of a conversation, by the message's server id; observers are
 * told when they change.
 */
public interface InsightsByConversationCallbacks {
    List<EmailContent.Insight> getInsightsByMessageId(String messageServerId);

    void registerObserver(DataSetObserver observer);

    void unregisterObserver(DataSetObserver observer);
}
