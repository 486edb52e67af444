/*
 * A footer toolbar for the compose screen that inflates its own layout, makes itself the click
 * listener of its insert, smart tools and CRM buttons, and forwards taps to a single
 * ComposeFooterListener. Whether the CRM button shows at all is read once from shared preferences
 * at construction. When it is off, the button is hidden and both CRM state setters return at once.
 * Otherwise setCrmLoading(true) swaps the CRM label for a progress bar and blocks taps.
 * setCrmRecordCount then ends loading, shows a count or a cloud icon, and decides whether later
 * CRM taps reach the listener.
 */
package com.android.mail.compose;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.tracking.TrackingClient;

public class ComposeFooterToolbar extends LinearLayout implements View.OnClickListener {

    /**
     * Only one listener is kept; setting a new one replaces the old, and while it is null every
     * tap is dropped.
     */
    private ComposeFooterListener mListener;
    /**
     * Pixel gap between the cloud icon and the count text, applied only when there is a count to
     * show.
     */
    private int mDrawablePadding;
    private Drawable mCloudFilled;
    private Drawable mCloudOutline;

    /**
     * Captured once in init, so later changes to the preference are not seen by an existing
     * toolbar.
     */
    private boolean mSalesforceOrganization;

    public View mCrmButton;
    public View mInsertButton;
    public View mSmartToolsButton;
    private TextView mCrmTextView;
    private ProgressBar mCrmProgressBar;
    /**
     * Gates CRM taps in onClick; false by default and while loading, and afterwards equal to the
     * last opportunitiesFetched value.
     */
    private boolean mCrmButtonEnabled;
    /**
     * Last count given to setCrmRecordCount; stays 0 when the CRM button is hidden, because that
     * setter returns early.
     */
    private int mCrmRecordCount;

    public ComposeFooterToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this LinearLayout itself, so the findViewById calls below search the new
        // children.
        inflate(context, R.layout.riq_compose_footer_toolbar, this);
        mInsertButton = findViewById(R.id.compose_insert_button);
        mInsertButton.setOnClickListener(this);
        mSmartToolsButton = findViewById(R.id.compose_smart_tools_button);
        mSmartToolsButton.setOnClickListener(this);
        mCrmButton = findViewById(R.id.compose_sfdc_button);
        mCrmButton.setOnClickListener(this);
        mCrmTextView = findViewById(R.id.compose_sfdc_text_view);
        mCrmProgressBar = findViewById(R.id.compose_sfdc_progress_bar);
        mSalesforceOrganization = RIQDefaultSharedPreferences.getInstance(context).isSalesforceOrganization();
        mDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        mCloudFilled = ContextCompat.getDrawable(context, R.drawable.ic_cloud_filled_24_inbox_blue);
        mCloudOutline = ContextCompat.getDrawable(context, R.drawable.ic_cloud_outline_24_cadet_blue);

        // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
        if (!mSalesforceOrganization) {
            mCrmButton.setVisibility(GONE);
        }
    }

    public void setListener(ComposeFooterListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener a tap is ignored entirely and no tracking log is written either.
        if (mListener == null) {
            return;
        }
        // Each branch logs the tap for tracking, tagged with this class's simple name, before
        // calling the listener.
        switch (v.getId()) {
            case R.id.compose_insert_button:
                TrackingClient.logClick(
                        "insert_menu",
                        ComposeFooterToolbar.class.getSimpleName());
                mListener.onInsertClicked();
                break;
            case R.id.compose_sfdc_button:
                // While loading, or when opportunities were not fetched, a CRM tap does nothing,
                // not even the tracking log.
                if (mCrmButtonEnabled) {
                    TrackingClient.logClick(
                            "sfdc_view_records",
                            ComposeFooterToolbar.class.getSimpleName());
                    mListener.onCrmClicked();
                }
                break;
            case R.id.compose_smart_tools_button:
                TrackingClient.logClick(
                        "smart_tools",
                        ComposeFooterToolbar.class.getSimpleName());
                mListener.onSmartToolsClicked();
        }
    }

    /**
     * The arguments pick the look: count 3 gives the filled cloud, padding and the text "3"; count
     * 0 with true gives the filled cloud and no text; count 0 with false gives the outline cloud,
     * no text and taps left disabled.
     */
    public void setCrmRecordCount(int count, boolean opportunitiesFetched) {
        if (!mSalesforceOrganization) {
            return;
        }

        // We can be sure we're finished loading at this point
        setCrmLoading(false);

        mCrmRecordCount = count;
        // Must follow setCrmLoading(false), which set the flag to true; this overrides it, so a
        // count shown without fetched opportunities still ignores taps.
        mCrmButtonEnabled = opportunitiesFetched;

        // Show the number of associated records for this email and make the cloud icon blue
        if (count > 0) {
            mCrmTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(mCloudFilled, null, null, null);
            mCrmTextView.setCompoundDrawablePadding(mDrawablePadding);
            mCrmTextView.setText(String.valueOf(mCrmRecordCount));

        } else { // No records are associated to this email
            // Filled icon if the button is enabled, outline icon otherwise
            mCrmTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(opportunitiesFetched ? mCloudFilled : mCloudOutline, null, null, null);
            // Padding is cleared because no text sits beside the icon.
            mCrmTextView.setCompoundDrawablePadding(0);
            mCrmTextView.setText("");
        }
    }

    /**
     * The label and the progress bar trade places, so exactly one is visible; loading also blocks
     * CRM taps until it ends.
     */
    public void setCrmLoading(boolean loading) {
        if (!mSalesforceOrganization) {
            return;
        }

        mCrmButtonEnabled = !loading;
        mCrmTextView.setVisibility(loading ? GONE : VISIBLE);
        mCrmProgressBar.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * Returns the stored count rather than reading the text view; 0 until a count has been set.
     */
    public int getCrmRecordCount() {
        return mCrmRecordCount;
    }

    public void setClickEnabled(boolean enabled) {
        setClickable(!enabled);
    }

    /**
     * Receives the toolbar's button taps; onCrmClicked is called only while the CRM button is
     * enabled.
     */
    public interface ComposeFooterListener {
        void onInsertClicked();

        void onCrmClicked();

        void onSmartToolsClicked();
    }
}
