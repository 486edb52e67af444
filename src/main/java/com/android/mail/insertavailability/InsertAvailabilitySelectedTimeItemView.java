/*
 * Shows one chosen time slot as a formatted date range with a delete button. bind takes a start
 * time and a duration, and it tags the button with the start time so that one shared click
 * listener can tell which slot to remove.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovik.android.R;

/**
 * A row showing one selected time range with a delete button.
 */
public class InsertAvailabilitySelectedTimeItemView extends LinearLayout {

    private TextView mSelectedTimeText;
    private ImageView mSelectedTimeDeleteButton;

    public InsertAvailabilitySelectedTimeItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LinearLayout.inflate(context, R.layout.insert_availability_selected_times_item, this);
        mSelectedTimeText = findViewById(R.id.selected_time_text);
        mSelectedTimeDeleteButton = findViewById(R.id.selected_time_delete_button);
    }

    /**
     * A null deleteListener leaves the button's tag and click handler as they were.
     */
    public void bind(long startTimeMillis, long durationMillis, View.OnClickListener deleteListener) {
        mSelectedTimeText.setText(generateSelectedTimeText(startTimeMillis, durationMillis));

        if (deleteListener != null) {
            mSelectedTimeDeleteButton.setTag(startTimeMillis);
            mSelectedTimeDeleteButton.setOnClickListener(deleteListener);
        }
    }

    private String generateSelectedTimeText(long startDate, long durationMillis) {
        // End equals start plus duration; for example, a 10:00 start and 1 800 000 ms give a 10:00
        // to 10:30 range with abbreviated weekday and month.
        long endDate = startDate + durationMillis;
        return DateUtils.formatDateRange(getContext(), startDate, endDate,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH);

    }
}
