/*
 * A LinearLayout that inflates its own children and shows a record as an icon plus up to three
 * text lines. bind stores the item, hides each empty line and sets the icon from the item's type.
 * getRecordId reads from that stored item, so bind must come first.
 */
package com.calvovik.android.salesforce.records;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.salesforce.SalesforceUtil;

/**
 * A custom view for presenting Salesforce records.
 */
public class SalesforceRecordView extends LinearLayout {
    private ImageView mRecordImage;
    private TextView mFirstLine;
    private TextView mSecondLine;
    private TextView mThirdLine;

    /**
     * Nothing in this class sets it to false, so setRecordImage always shows the icon.
     */
    private boolean mShowRecordImage = true;
    private SalesforceCrmDisplayItem mDisplayItem;

    public SalesforceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_extra_large);
        setPadding(padding, padding, padding, padding);

        // Passing this as the root attaches the layout's children to this view, which the
        // findViewById calls below rely on.
        inflate(context, R.layout.sfdc_record_view, this);

        mRecordImage = findViewById(R.id.sfdc_record_icon);
        mFirstLine = findViewById(R.id.sfdc_record_first_line);
        mSecondLine = findViewById(R.id.sfdc_record_second_line);
        mThirdLine = findViewById(R.id.sfdc_record_third_line);
    }

    public void bind(SalesforceCrmDisplayItem displayItem) {
        mDisplayItem = displayItem;
        setTextOrHide(mFirstLine, mDisplayItem.getFirstLine());
        setTextOrHide(mSecondLine, mDisplayItem.getSecondLine(getContext()));
        setTextOrHide(mThirdLine, mDisplayItem.getThirdLine(getContext()));
        setRecordImage(mDisplayItem.mType);
    }

    /**
     * Null or empty text hides the line with GONE so it takes no space; other text makes it
     * visible again, which matters when the view is rebound.
     */
    private static void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }
    }

    public void setRecordImage(String type) {
        if (mShowRecordImage) {
            mRecordImage.setVisibility(VISIBLE);
            mRecordImage.setImageResource(SalesforceUtil.getSquareDrawableForTypeId(type));
        } else {
            mRecordImage.setVisibility(GONE);
        }
    }

    /**
     * mDisplayItem starts null, so bind must have been called first; returns the id of the last
     * bound item.
     */
    public String getRecordId() {
        return mDisplayItem.mId;
    }
}
