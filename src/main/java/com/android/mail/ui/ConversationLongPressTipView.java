/*
 * A once-only inbox tip with a fixed text; all showing and dismissal logic comes from the inbox
 * tip base.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calvovik.android.R;

/**
 * Once only: tells the user that a long press on a conversation selects it.
 */
public class ConversationLongPressTipView extends ConversationTipView.InboxTip {
    public ConversationLongPressTipView(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.long_press_to_select_tip);
    }
}
