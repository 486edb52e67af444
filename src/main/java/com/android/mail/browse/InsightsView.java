/*
 * Shows a compact summary of a message's insights and reports taps to a listener. The child text
 * views are looked up once inflation finishes. bind copies the insights and stores the listener,
 * message and address cache. A click hands those back with a fresh copy of the list, so the
 * receiver cannot change what the view holds. With no insights the view hides itself.
 */
package com.android.mail.browse;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The insights of a message, under its header: the first one's title and description, and how
 * many there are. A tap opens them all.
 */
public class InsightsView extends LinearLayout implements View.OnClickListener {

    /** Told when the user opens the insights of a message. */
    public interface Listener {
        void onInsightsClicked(ArrayList<EmailContent.Insight> insights,
                ConversationMessage message, Map<String, Address> addressCache);
    }

    private TextView mTitle;
    private TextView mDescription;
    private TextView mCount;
    private final ArrayList<EmailContent.Insight> mInsights = new ArrayList<>();
    private Listener mListener;
    private ConversationMessage mMessage;
    private Map<String, Address> mAddressCache;

    public InsightsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(com.calvovik.android.R.id.insight_title);
        mDescription = (TextView) findViewById(com.calvovik.android.R.id.insight_description);
        mCount = (TextView) findViewById(com.calvovik.android.R.id.insight_count);
        // The whole row is the tap target, so a click anywhere on it reaches onClick.
        setOnClickListener(this);
    }

    public void bind(List<EmailContent.Insight> insights, Listener listener,
            ConversationMessage message, Map<String, Address> addressCache) {
        // Clearing first means a rebound view never keeps the insights of the message it showed
        // before. A null list counts as none.
        mInsights.clear();
        if (insights != null) {
            mInsights.addAll(insights);
        }
        mListener = listener;
        mMessage = message;
        mAddressCache = addressCache;
        if (mInsights.isEmpty()) {
            // Returns before the text views are touched, since there is no first insight to show.
            setVisibility(View.GONE);
            return;
        }
        final EmailContent.Insight first = mInsights.get(0);
        mTitle.setText(first.mInsightTypeName);
        mDescription.setText(first.mInsightTypeDescription);
        mDescription.setVisibility(TextUtils.isEmpty(first.mInsightTypeDescription)
                ? View.GONE : View.VISIBLE);
        // Shows how many insights there are beyond the first. Three insights give "+2", and a
        // single one leaves the count blank.
        mCount.setText(mInsights.size() > 1 ? "+" + (mInsights.size() - 1) : "");
    }

    @Override
    public void onClick(View v) {
        if (mListener != null && !mInsights.isEmpty()) {
            mListener.onInsightsClicked(new ArrayList<>(mInsights), mMessage, mAddressCache);
        }
    }
}
