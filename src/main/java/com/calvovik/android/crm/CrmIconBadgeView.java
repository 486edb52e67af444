/*
 * Shows a cloud or app icon with an optional count badge and a progress spinner, all inflated from
 * one layout into this LinearLayout. The constructor binds the three child views, then applies a
 * count of -1 so the icon shows before data arrives. Each updateViewWithBadgeCount call first
 * clears the loading state, which makes the badge and icon visible, then branches on the
 * organization type read from shared preferences. setLoading can be called between updates to swap
 * both views for the spinner.
 */
package com.calvovik.android.crm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;

import java.util.Locale;

/**
 * This view puts together an icon and a badge view.
 */
public class CrmIconBadgeView extends LinearLayout {
    private ImageView mImageView;
    private TextView mBadgeView;
    private ProgressBar mProgressBar;

    public CrmIconBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        inflate(ctx, R.layout.crm_icon_badge_view, this);
        mImageView = findViewById(R.id.crm_icon_image);
        mBadgeView = findViewById(R.id.crm_icon_badge);
        mProgressBar = findViewById(R.id.loading_indicator);
        // Initialize badge UI before data loads in
        updateViewWithBadgeCount(-1);
    }

    /**
     * Badge text is capped: a count of 150 fails count <= 99 and shows "99+", while 7 shows "7".
     * Because setLoading(false) has already made the badge visible, the 1..99 and above-99 cases
     * need not set its visibility, and only the cases below 1 hide it.
     */
    public void updateViewWithBadgeCount(int count) {
        setLoading(false);
        setBackgroundResource(R.drawable.salesforce_badge_rounded_corners_background_white);
        // Only Salesforce and CalvoVik organizations change the view; for any other organization
        // only the loading reset and background above apply.
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            if (count < 0) {
                // Initialize to just cloud icon
                mImageView.setImageResource(R.drawable.ic_cloud_outline_24_cadet_blue);
                mBadgeView.setVisibility(View.GONE);
                setBackgroundResource(R.drawable.salesforce_badge_rounded_corners_background_catskill_white);
            } else if (count == 0) {
                mImageView.setImageResource(R.drawable.ic_cloud_filled_16_color_primary);
                mBadgeView.setVisibility(View.GONE);
            } else if (count <= 99) {
                mImageView.setImageResource(R.drawable.ic_cloud_filled_16_color_primary);
                mBadgeView.setText(String.format(Locale.getDefault(), "%d", count));
            } else {
                mImageView.setImageResource(R.drawable.ic_cloud_filled_16_color_primary);
                mBadgeView.setText(String.format(Locale.getDefault(), "%d+", 99));
            }
        } else if(RIQDefaultSharedPreferences.getInstance(getContext()).isCalvoVikOrganization()) {
            if (count <= 0) {
                // Hides the whole view, not just the badge; only a later call in this branch with
                // a positive count makes it visible again.
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                mBadgeView.setVisibility(View.GONE);
                mImageView.setImageResource(R.drawable.ic_riq_icon_24_biscay);
            }
        }
    }

    public void setLoading(boolean b) {
        mBadgeView.setVisibility(b ? View.GONE : View.VISIBLE);
        mImageView.setVisibility(b ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(b ? View.VISIBLE: View.GONE);
    }
}
