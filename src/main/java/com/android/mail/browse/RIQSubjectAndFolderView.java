package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.android.mail.providers.Conversation;

/**
 * The subject at the top of a conversation.
 */
public class RIQSubjectAndFolderView extends AppCompatTextView {
    public RIQSubjectAndFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSubject(String subject) {
        setText(Conversation.getSubjectForDisplay(getContext(), "", subject));
    }

    public void bind(RIQConversationViewAdapter.ConversationHeaderItem headerItem) {
        if (headerItem.mConversation != null) {
            setSubject(headerItem.mConversation.subject);
        }
    }
}
