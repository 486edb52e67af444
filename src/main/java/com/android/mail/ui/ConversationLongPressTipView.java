package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calvovik.android.R;

/**
 * Once only: tells the user that a long press on a conversation selects it.
 */
public class ConversationLongPressTipView extends ConversationTipView {
    public ConversationLongPressTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText.setText(R.string.long_press_to_select_tip);
    }

    @Override
    protected boolean shouldShow() {
        return mFolder != null && mFolder.isInbox();
    }

    @Override
    public boolean onCabModeEntered() {
        if (getShouldDisplayInList()) {
            dismiss();
            return true;
        }
        return false;
    }
}
