/*
 * Builds a horizontal, centered row of a fixed label, a count text and a small spinner, and shows
 * either the count or the spinner. Callers call setLoading(true) while records load, then
 * setRecordsCount with the number, which also ends loading.
 */
package com.calvovik.android.crm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvovik.android.R;

/**
 * The Salesforce tab's label: "Salesforce" and, once the records have loaded, how many there
 * are; a spinner while they load.
 */
public class SalesforceRecordsLabelView extends LinearLayout {
    private final TextView mCount;
    private final ProgressBar mProgress;

    public SalesforceRecordsLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        final TextView label = new TextView(context);
        label.setText(R.string.salesforce);
        addView(label);
        mCount = new TextView(context);
        // The left padding of half the avatar dimension sets the count apart from the label.
        mCount.setPadding(context.getResources().getDimensionPixelSize(
                R.dimen.account_avatar_dimension) / 2, 0, 0, 0);
        addView(mCount);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(mProgress);
        // The view starts out not loading, so the count is visible but has empty text until
        // setRecordsCount runs.
        setLoading(false);
    }

    /**
     * The count and spinner are always in opposite states, and GONE (not INVISIBLE) means the
     * hidden one takes no space in the row.
     */
    public void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mCount.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    public void setRecordsCount(int count) {
        mCount.setText(String.valueOf(count));
        setLoading(false);
    }
}
