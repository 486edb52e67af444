/*
 * Email variant of the suggested-time picker. It inflates its own layout into this table and pads
 * it. It then wires eight LabeledImageLayout buttons, limiting each to one ellipsized line and
 * tagging each with a tracking name and a minute offset. The base class's onClick reads those
 * tags.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TableLayout;

import com.calvovik.android.R;
import com.calvovik.android.ui.LabeledImageLayout;

public class SuggestedDateTimePickerLayoutEmail extends SuggestedDateTimePickerLayout {
    public SuggestedDateTimePickerLayoutEmail(Context context) {
        super(context);
        // init runs in the constructor, so every button has its listener and tag before it can be
        // clicked.
        init(context);
    }

    private void init(Context context) {
        // The root is this, so the inflated children are attached directly to the table.
        TableLayout.inflate(context, R.layout.suggested_date_time_picker_layout_email, this);
        int padding = (int) getResources().getDimension(R.dimen.padding_extra_small);
        setPadding(padding, padding, padding, padding);
        // Each lookup assumes the inflated layout contains the id. A missing view would throw at
        // the first setter call.
        LabeledImageLayout after3Hours = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_3_hours);
        after3Hours.setEllipsize(TextUtils.TruncateAt.END);
        after3Hours.setNumLines(1);
        after3Hours.setOnClickListener(this);
        // 180 minutes means the chosen time is three hours after the moment of the click.
        after3Hours.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_3_hours", 180L));
        LabeledImageLayout after6Hours = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_6_hours);
        after6Hours.setEllipsize(TextUtils.TruncateAt.END);
        after6Hours.setNumLines(1);
        after6Hours.setOnClickListener(this);
        after6Hours.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_6_hours", 360L));
        LabeledImageLayout tonight = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_tonight);
        tonight.setEllipsize(TextUtils.TruncateAt.END);
        tonight.setNumLines(1);
        tonight.setOnClickListener(this);
        // The 0 is never used, because the base class computes the time from the workday end for
        // this view id.
        tonight.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_tonight", 0L));
        LabeledImageLayout after1Day = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_1_day);
        after1Day.setEllipsize(TextUtils.TruncateAt.END);
        after1Day.setNumLines(1);
        after1Day.setOnClickListener(this);
        // 1440 minutes is 24 × 60, one day; the later buttons use 2880 and 5760 for two and four
        // days.
        after1Day.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_1_day", 1440L));
        LabeledImageLayout after2Days = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_2_days);
        after2Days.setEllipsize(TextUtils.TruncateAt.END);
        after2Days.setNumLines(1);
        after2Days.setOnClickListener(this);
        after2Days.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_2_days", 2880L));
        LabeledImageLayout after4Days = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_4_days);
        after4Days.setEllipsize(TextUtils.TruncateAt.END);
        after4Days.setNumLines(1);
        after4Days.setOnClickListener(this);
        after4Days.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_4_days", 5760L));
        LabeledImageLayout after1Week = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_1_week);
        after1Week.setEllipsize(TextUtils.TruncateAt.END);
        after1Week.setNumLines(1);
        after1Week.setOnClickListener(this);
        // 10080 is 7 × 1440 minutes, one week, and the next button doubles it to 20160 for two
        // weeks.
        after1Week.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_1_week", 10080L));
        LabeledImageLayout after2Weeks = (LabeledImageLayout) findViewById(R.id.suggested_date_time_icon_after_2_weeks);
        after2Weeks.setEllipsize(TextUtils.TruncateAt.END);
        after2Weeks.setNumLines(1);
        after2Weeks.setOnClickListener(this);
        after2Weeks.setTag(new SuggestedDateTimePickerLayout.SuggestedDateTimeViewDataHolder("btn_suggested_date_time_icon_after_2_weeks", 20160L));
    }
}
