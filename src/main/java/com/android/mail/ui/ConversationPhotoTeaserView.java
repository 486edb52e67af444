package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calvovik.android.R;

/**
 * Once only: tells the user in the inbox that tapping a sender photo selects the conversation.
 */
public class ConversationPhotoTeaserView extends ConversationTipView {
    public ConversationPhotoTeaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText.setText(R.string.conversation_photo_welcome_text);
    }

    @Override
    protected boolean shouldShow() {
        return mFolder != null && mFolder.isInbox();
    }

    @Override
    public boolean onCabModeEntered() {
        // Selecting a conversation shows the user has learned it.
        if (getShouldDisplayInList()) {
            dismiss();
            return true;
        }
        return false;
    }
}
