/*
 * Shows an all-day event as a single vertically centered bold line over a CalendarEventDrawable.
 * setLocked adds or removes a lock icon at the end of the text.
 */
package com.android.calendar.day.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.ui.RIQTextView;

/**
 * A TextView for an All-Day Event.
 */
public class DayAllDayView extends RIQTextView {

    /**
     * Shared by all instances and read from resources only on the first construction; -1 means not
     * yet loaded.
     */
    private static int sPadding = -1;
    private Drawable mLockedIcon;

    public DayAllDayView(Context context) {
        super(context);

        setBackground(new CalendarEventDrawable(context));
        setMaxLines(1);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if (sPadding == -1)
            sPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        setPadding(sPadding, 0, sPadding, 0);
        setTypeface(R.string.font_primary_bold);
    }

    public void setLocked(boolean isLocked) {
        if (isLocked) {
            if (mLockedIcon == null) {
                // Loaded once and then reused for later lock toggles.
                mLockedIcon = ContextCompat.getDrawable(getContext(), R
                                .drawable.ic_ift_locked_marker_owner);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to the
                // intrinsic size here.
                mLockedIcon.setBounds(0, 0, mLockedIcon.getIntrinsicWidth(), mLockedIcon.getIntrinsicHeight());
            }
            setCompoundDrawables(null, null, mLockedIcon, null);
            // The same padding used for the text edges separates the text from the icon.
            setCompoundDrawablePadding(sPadding);
        } else {
            setCompoundDrawables(null, null, null, null);
            setCompoundDrawablePadding(0);
        }
    }
}
