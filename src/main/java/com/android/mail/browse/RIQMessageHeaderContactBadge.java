/*
 * An avatar image that adds analytics to its clicks and passes contact lookups on to a
 * QuickContactBadge supplied from outside. The view registers itself as its own click listener, so
 * every click first records an analytics event and then reaches whatever listener callers set
 * through the overridden setOnClickListener. Contact URI and email assignments are passed on only
 * once setQuickContactBadge has provided a badge; until then they are silently dropped.
 */
package com.android.mail.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import androidx.core.content.ContextCompat;

import com.android.mail.analytics.Analytics;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.SalesforceUtil;

public class RIQMessageHeaderContactBadge extends ImageView implements View.OnClickListener{
    private QuickContactBadge mQuickContactBadge;
    private Drawable mDefaultAvatar;
    public OnClickListener mOnClickListener;

    public RIQMessageHeaderContactBadge(Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RIQMessageHeaderContactBadge(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The overridden setOnClickListener only stores its argument, so this super call is what
        // actually hooks this view's onClick into click dispatch.
        super.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stored rather than registered with the view; onClick calls it after sending the
        // analytics event.
        mOnClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        Analytics.getInstance().sendEvent("quick_contact", "clicked", null, 0);

        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    public void setImageToDefault() {
        if (mDefaultAvatar == null) {
            // Loaded once and cached, so later resets reuse the same drawable instead of loading
            // it again.
            mDefaultAvatar = ContextCompat.getDrawable(getContext(), R.drawable.ic_contact_picture);
        }
        setImageDrawable(mDefaultAvatar);
    }

    /** Assigns the given URI to the QuickContactBadge inside this view. */
    public void assignContactUri(Uri contactUri) {
        // URIs whose host matches the provider authority string, or that SalesforceUtil
        // recognizes, are ignored; any other URI is handed to the badge.
        if (!"com.calvovik.android.contactprovider".matches(contactUri.getHost()) && ! SalesforceUtil.isSalesforceUri(contactUri)) {
            // Only device contacts are handed to the quick contact badge
            if (mQuickContactBadge!=null){
                mQuickContactBadge.assignContactUri(contactUri);
            }
        }
    }

    /** Assigns the given email address to the QuickContactBadge inside this view. */
    public void assignContactFromEmail(String emailAddress, boolean lazyLookup) {
        if (mQuickContactBadge!=null){
            mQuickContactBadge.assignContactFromEmail(emailAddress, lazyLookup);
        }
    }

    public void setQuickContactBadge(QuickContactBadge badge){
        mQuickContactBadge = badge;
    }

}
