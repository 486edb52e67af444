/*
 * Draws one data source row: an icon, a name and a status view, styled by the numeric status from
 * DataSourceConnectionStatus. Status 1 turns the status view into a connect button wired to the
 * listener from setDataSourceStatusOnClickListener. That listener must be set before
 * updateAccountNameAndStatus for the button to respond. Status 2 shows a connected label. Statuses
 * 3 to 6 show a red disabled or needs-attention label. Any other value hides the status view and
 * the details image.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;

public class DataSourceListItemView extends LinearLayout {

    private Context mContext;
    private LinearLayout mDataSourceItemLayout;
    private ImageView mDataSourceIcon;
    private TextView mDataSourceNameTextView;
    private TextView mDataSourceStatusTextView;
    private ImageView mDataSourceDetailsVisualClueImage;
    /**
     * Attached to the status view only in the not-connected branch.
     */
    private OnClickListener mDataSourceStatusOnClickListener;
    private ColorStateList mTealButtonTextColorSelector;
    private int mPaddingDimen;

    public DataSourceListItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // The status text is neutral while pressed and the primary color otherwise. The empty
        // state set must come last, because ColorStateList uses the first entry that matches.
        mTealButtonTextColorSelector = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_pressed},// pressed
                        new int[] {}                                            // default
                },
                new int[] {
                        ContextCompat.getColor(mContext, R.color.neutral_4),
                        ContextCompat.getColor(mContext, R.color.color_primary)
                });

        // The layout is inflated into this view itself, so the findViewById lookups below search
        // its children.
        inflate(context, R.layout.data_source_list_item, this);
        mDataSourceItemLayout = (LinearLayout) findViewById(R.id.data_source_item_layout);
        mDataSourceIcon = (ImageView) findViewById(R.id.data_source_icon);
        mDataSourceNameTextView = (TextView) findViewById(R.id.data_source_name_text_view);
        mDataSourceStatusTextView = (TextView) findViewById(R.id.data_source_status_text_view);
        mDataSourceDetailsVisualClueImage = (ImageView) findViewById(
                R.id.data_source_details_visual_clue);
        // The dimension is in pixels and truncated to int for setPadding.
        mPaddingDimen = (int) mContext.getResources().getDimension(R.dimen.padding_large);
    }

    public void updateAccountNameAndStatus(String accountName, int connectionStatus, String uri) {
        // Visibility is restored first because the final branch hides the status view, and a
        // recycled row may arrive hidden.
        mDataSourceStatusTextView.setVisibility(View.VISIBLE);
        mDataSourceNameTextView.setText(accountName);
        // An unknown uri leaves whatever icon a recycled row already had.
        updateDataSourceIcon(uri);

        if (connectionStatus == 1) {
            // Not connected yet: show a "connect" button
            mDataSourceNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey_minus2));
            mDataSourceStatusTextView
                    .setText(R.string.pref_data_sources_list_item_connection_status_connect);
            mDataSourceStatusTextView.setTextColor(mTealButtonTextColorSelector);
            mDataSourceStatusTextView
                    .setBackgroundResource(R.drawable.riq_primary_button_color_selector);
            mDataSourceStatusTextView.setGravity(Gravity.CENTER);
            mDataSourceStatusTextView.setOnClickListener(mDataSourceStatusOnClickListener);
            mDataSourceDetailsVisualClueImage.setVisibility(View.GONE);
            mDataSourceItemLayout.setBackgroundResource(R.color.white);
            mDataSourceItemLayout.setPadding(mPaddingDimen, mPaddingDimen, mPaddingDimen,
                    mPaddingDimen);
        } else if (connectionStatus == 2) {
            mDataSourceNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            mDataSourceStatusTextView
                    .setText(R.string.pref_data_sources_list_item_connection_status_connected);
            mDataSourceStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_primary));
            mDataSourceStatusTextView
                    .setBackgroundResource(android.R.color.transparent);
            mDataSourceStatusTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            mDataSourceStatusTextView.setClickable(false);
            mDataSourceDetailsVisualClueImage.setVisibility(View.VISIBLE);
            mDataSourceItemLayout.setBackgroundResource(R.drawable.data_source_list_item_selector);
            // Right padding is 0 here, unlike the even padding of the not-connected layout.
            mDataSourceItemLayout
                    .setPadding(mPaddingDimen, mPaddingDimen, 0, mPaddingDimen);
        } else if (connectionStatus == 3
                || connectionStatus == 4
                || connectionStatus == 5
                || connectionStatus == 6) {
            mDataSourceNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.neutral_minus2));

            // Only status 3 has its own label; statuses 4, 5 and 6 all read as needs attention.
            if (connectionStatus == 3) {
                mDataSourceStatusTextView
                        .setText(R.string.pref_data_sources_list_item_connection_status_disabled);
            } else {
                mDataSourceStatusTextView
                        .setText(R.string.pref_data_sources_list_item_connection_needs_attention);
            }

            mDataSourceStatusTextView.setTextColor(
                    ContextCompat.getColor(mContext, android.R.color.holo_red_light));
            mDataSourceStatusTextView
                    .setBackgroundResource(android.R.color.transparent);
            mDataSourceStatusTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            mDataSourceStatusTextView.setClickable(false);
            mDataSourceDetailsVisualClueImage.setVisibility(View.VISIBLE);
            mDataSourceItemLayout.setBackgroundResource(R.drawable.data_source_list_item_selector);
            mDataSourceItemLayout
                    .setPadding(mPaddingDimen, mPaddingDimen, 0, mPaddingDimen);
        } else {
            // Values outside 1 to 6, such as 0 for deleted, hide the status view and the details
            // image. Name color and padding keep whatever the row had before.
            mDataSourceStatusTextView.setVisibility(View.GONE);
            mDataSourceDetailsVisualClueImage.setVisibility(View.GONE);
            mDataSourceItemLayout.setBackgroundResource(R.color.white);
        }
    }

    /**
     * Chooses the icon by exact match against the four known uris.
     */
    private void updateDataSourceIcon(String uri) {
        if ("com.calvovik.data.email.google".equals(uri)) {
            mDataSourceIcon.setImageResource(R.drawable.riq_gmail_icon);
        } else if ("com.calvovik.data.exchange.ews".equals(uri)) {
            mDataSourceIcon.setImageResource(R.drawable.riq_exchange_icon);
        } else if ("com.calvovik.data.salesforce".equals(uri)) {
            mDataSourceIcon.setImageResource(R.drawable.sfdc_cloud_blue);
        } else if ("com.calvovik.data.office365".equals(uri)) {
            mDataSourceIcon.setImageResource(R.drawable.riq_office365_icon);
        }
    }

    public void setDataSourceStatusOnClickListener(OnClickListener dataSourceStatusOnClickListener) {
        mDataSourceStatusOnClickListener = dataSourceStatusOnClickListener;
    }

    public TextView getDataSourceStatusTextView() {
        return mDataSourceStatusTextView;
    }
}
