/*
 * Builds the task editor's row of suggested follow-up times. It inflates its layout into the
 * inherited picker layout and pads it. It then turns four icons into buttons, each with a tag that
 * carries a name and a fixed offset. This layout is the click listener for every icon, so the
 * inherited click handling gets each click and can read the tag to learn which offset was chosen.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.widget.TableLayout;

import com.android.mail.ui.SuggestedDateTimePickerLayout;
import com.calvovik.android.R;
import com.calvovik.android.ui.LabeledImageLayout;

public class SuggestedDateTimePickerLayoutTask extends SuggestedDateTimePickerLayout {
    public SuggestedDateTimePickerLayoutTask(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        TableLayout.inflate(context, R.layout.suggested_date_time_picker_layout_task, this);

        int paddingExtraSmall = (int) getResources().getDimension(R.dimen.padding_extra_small);
        int paddingExtraLarge = (int) getResources().getDimension(R.dimen.padding_extra_large);

        // Only the top gets the extra large padding; the other three sides get the extra small
        // padding.
        setPadding(paddingExtraSmall, paddingExtraLarge, paddingExtraSmall, paddingExtraSmall);

        // offsets are in minutes
        LabeledImageLayout mAfter1Day = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_1_day);
        mAfter1Day.setOnClickListener(this);
        // One day is 24 * 60 = 1440 minutes; the L suffix makes the product a long.
        mAfter1Day.setTag(new SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_1_day", 24L * 60));

        LabeledImageLayout mAfter3Days = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_3_days);
        mAfter3Days.setOnClickListener(this);
        // Three days give 3 * 24 * 60 = 4320 minutes.
        mAfter3Days.setTag(new SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_3_days", 3L * 24 * 60));

        LabeledImageLayout mAfter1Week = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_1_week);
        mAfter1Week.setOnClickListener(this);
        // One week is 7 * 24 * 60 = 10080 minutes, and the two weeks below double this to 20160.
        mAfter1Week.setTag(new SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_1_week", 7L * 24 * 60));

        LabeledImageLayout mAfter2Weeks = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_2_weeks);
        mAfter2Weeks.setOnClickListener(this);
        mAfter2Weeks.setTag(new SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_2_weeks", 14L * 24 * 60));
    }
}
