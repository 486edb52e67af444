/*
 * Same pattern with another text: shown at the top of the inbox until it is dismissed or the user
 * first selects a conversation.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calvovik.android.R;

/**
 * Once only: tells the user in the inbox that tapping a sender photo selects the conversation.
 */
public class ConversationPhotoTeaserView extends ConversationTipView.InboxTip {
    public ConversationPhotoTeaserView(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.conversation_photo_welcome_text);
    }
}
