/*
 * Base layout for a grid of suggested times. Each clickable LabeledImageLayout carries a
 * SuggestedDateTimeViewDataHolder tag with a tracking name and a minute offset. A click turns that
 * tag into an absolute time in milliseconds and hands it to the listener. The class remembers at
 * most one selected view at a time. Clicking the selected view again deselects it and reports the
 * current time plus the offset from setOffsetTimeInMillis.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.ui.LabeledImageLayout;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.Calendar;

public abstract class SuggestedDateTimePickerLayout extends TableLayout implements View.OnClickListener {
    private OnSuggestedDateTimeItemListener mListener;
    private long mOffsetTimeInMillis;
    /**
     * The default name is kept when setPageName receives null or an empty string.
     */
    private String mPageName = "SuggestedDateTimePicker";
    protected LabeledImageLayout mSelectedDateTimeView = null;

    public interface OnSuggestedDateTimeItemListener {
        void onSuggestedDateTimeItemSelected(long timeInMillis);
    }

    public SuggestedDateTimePickerLayout(Context context) {
        super(context);
    }

    public void setPageName(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            this.mPageName = pageName;
        }
    }

    public void setOffsetTimeInMillis(long offset) {
        this.mOffsetTimeInMillis = offset;
    }

    public void setListener(OnSuggestedDateTimeItemListener listener) {
        this.mListener = listener;
    }

    public void deselectDateTime() {
        LinearLayout linearLayout = this.mSelectedDateTimeView;
        if (linearLayout != null) {
            linearLayout.setSelected(false);
            this.mSelectedDateTimeView = null;
        }
    }

    /**
     * Keeps the calendar day of curr but replaces the hour and minute with the workday end time
     * from preferences. Seconds and milliseconds come from curr. If curr is already past that
     * time, the result is earlier than curr.
     */
    private long getTonightTimestamp(long curr) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(curr);
        Time endWorkday = RIQDefaultSharedPreferences.getInstance(getContext()).getWorkdayEndTime();
        result.set(11, endWorkday.hour);
        result.set(12, endWorkday.minute);
        return result.getTimeInMillis();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (!(view instanceof LabeledImageLayout)) {
            return;
        }
        LabeledImageLayout v = (LabeledImageLayout) view;
        // A view without a holder tag is ignored: nothing is logged and the listener is not
        // called.
        SuggestedDateTimeViewDataHolder holder = (SuggestedDateTimeViewDataHolder) v.getTag();
        if (holder == null) {
            return;
        }
        TrackingClient.logClick(holder.mButtonName, this.mPageName);
        long curr = System.currentTimeMillis();
        // The previous selection is captured before deselectDateTime clears the field. Without it,
        // the check for a repeated click below could never succeed.
        LinearLayout prevSelected = this.mSelectedDateTimeView;
        deselectDateTime();
        long newTimeInMillis = curr;
        // A repeated click on the same view leaves it deselected. For example, with an offset of
        // 60000 the second click reports the current time plus 60000 ms.
        if (prevSelected != null && v.getId() == prevSelected.getId()) {
            newTimeInMillis += this.mOffsetTimeInMillis;
        } else {
            v.setSelected(true);
            this.mSelectedDateTimeView = v;
            // The tonight button ignores mMinutesToAdd and uses the workday end time instead.
            if (v.getId() == R.id.suggested_date_time_icon_tonight) {
                newTimeInMillis = getTonightTimestamp(newTimeInMillis);
            } else {
                newTimeInMillis = DateTimeUtil.addMinutes(curr, holder.mMinutesToAdd);
            }
        }
        // The listener is told on every click that passes the tag check, including a click that
        // deselects.
        OnSuggestedDateTimeItemListener onSuggestedDateTimeItemListener = this.mListener;
        if (onSuggestedDateTimeItemListener != null) {
            onSuggestedDateTimeItemListener.onSuggestedDateTimeItemSelected(newTimeInMillis);
        }
    }

    public static class SuggestedDateTimeViewDataHolder {
        final String mButtonName;
        final long mMinutesToAdd;

        public SuggestedDateTimeViewDataHolder(String buttonName, long minutesToAdd) {
            this.mButtonName = buttonName;
            this.mMinutesToAdd = minutesToAdd;
        }
    }
}
