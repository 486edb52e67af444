package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;
import com.calvovik.android.R;

/**
 * The provider's warning that a message may be spam or phishing, above the message; the user
 * may dismiss it.
 */
public class SpamWarningView extends LinearLayout implements View.OnClickListener {
    private TextView mSpamWarningText;

    public SpamWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSpamWarningText = (TextView) findViewById(R.id.spam_warning_text);
        findViewById(R.id.ignore_spam_warning).setOnClickListener(this);
    }

    /** Shows the message's warning, naming the sender. */
    public void showSpamWarning(ConversationMessage message, Address sender) {
        final String senderText = sender != null ? sender.getAddress() : "";
        mSpamWarningText.setText(message.spamWarningString != null
                ? message.spamWarningString.replace("%1$s", senderText) : "");
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        setVisibility(View.GONE);
    }
}
