/*
 * Shows a tappable placeholder for creating an event over a semi-transparent, fill-only
 * CalendarEventDrawable. In mode 0 it shows a centered "+" on marigold. Any other mode shows
 * start-aligned small text on blue, which setEventText fills with a time range.
 */
package com.android.calendar.day.event;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.ui.RIQTextView;

/**
 * A View which can be tapped to create a new event.
 */
public class DayNewEventView extends RIQTextView {
    /**
     * 0 selects the "+" style; any other value selects the time-range style.
     */
    private int mMode;

    public DayNewEventView(Context context, int mode) {
        super(context);
        mMode = mode;
        init(context);
    }

    private void init(Context context) {
        CalendarEventDrawable d = new CalendarEventDrawable(context);
        int background = mMode == 0 ? ContextCompat.getColor(context, R.color.marigold_0) : ContextCompat
                .getColor(context, R.color.science_blue);
        int border = mMode == 0 ? ContextCompat.getColor(context, R.color.marigold_minus1) : ContextCompat.getColor(context, R.color.inbox_blue_dark);
        setTypeface(R.string.font_primary_bold);

        int p = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        setPadding(p, p, p, p);
        
        // setColors takes the normal color first, so the background color fills normally and the
        // border color fills only while pressed.
        d.setColors(background, border);
        // Fill-only drawing, so no outline is drawn even though a border color is chosen.
        d.setMode(1);
        // Shifted into the top alpha byte by setAlpha.
        d.setAlpha(0xcc); // set to 80%
        setBackground(d);

        if (mMode == 0) {
            setText("+");
            setGravity(Gravity.CENTER);
            setTextColor(0xffffffff);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            setGravity(Gravity.START);
            setTextColor(0xffffffff);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
    }

    public void setEventText(long start, long end) {
        // start and end are epoch milliseconds, and only the times are requested in the formatted
        // range.
        setText(DateUtils.formatDateRange(getContext(), start, end, DateUtils.FORMAT_SHOW_TIME));
    }

}
