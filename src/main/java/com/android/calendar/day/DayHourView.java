/*
 * Draws the hour labels 1 to 23 right-aligned down a column whose height is 24 hour rows, using
 * the shared hour height from CalendarProperties. While attached it listens for height changes and
 * remeasures. Label strings are built lazily in getHoursFormat and cached until the system
 * 12/24-hour setting changes.
 */
package com.android.calendar.day;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.ui.TypefaceUtil;

import java.util.Calendar;

public class DayHourView extends View implements CalendarPropertyListener {

    private int mHourHeightInPx;

    private boolean mIs24HourFormat;

    private TextPaint mTextPaint;

    private CalendarProperties mCalendarProperties;

    private String[] mHours;

    private Calendar mCalendar;

    public DayHourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        String fontStyle = context.getString(R.string.font_primary_regular);
        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.hours_text_size));
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(TypefaceUtil.getInstance(context).getTypeface(fontStyle));
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.kasmir));

        mCalendar = Calendar.getInstance();
        mCalendarProperties = CalendarProperties.getInstance(getContext());
    }

    private String[] getHoursFormat() {
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        // Rebuilds on first use or when the 12/24-hour preference differs from the one used for
        // the cached strings.
        if(is24HourFormat != mIs24HourFormat || mHours == null) {
            mIs24HourFormat = is24HourFormat;
            mHours = new String[24];
            // Clearing every field leaves the hour as the only difference between the 24
            // timestamps.
            mCalendar.clear();
            for(int hour = 0; hour < 24; hour++) {
                mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                mHours[hour] = DateUtils.formatDateTime(getContext(), mCalendar.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
            }
        }
        return mHours;
    }

    @Override
    protected void onAttachedToWindow() {
        // Reads the current value before registering, so changes made while detached are picked
        // up.
        mHourHeightInPx = mCalendarProperties.getHourHeight();
        mCalendarProperties.addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mCalendarProperties.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHourHeightInPx * 24, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ascent is negative, so offset is normally negative and the baseline lands below each
        // hour line, centring the text on it; example: ascent -30, descent 8 gives round(-22) / 2
        // = -11, a baseline 11 px below the line.
        int offset = Math.round(mTextPaint.descent() + mTextPaint.ascent()) / 2;
        int pos = mHourHeightInPx - offset;
        String[] hours = getHoursFormat();
        // Hour 0 is not drawn; label h sits at y = h * mHourHeightInPx - offset.
        for(int hour = 1; hour < 24; hour++) {
            canvas.drawText(hours[hour], getWidth() - getPaddingEnd(), pos, mTextPaint);
            pos += mHourHeightInPx;
        }
    }

    @Override
    public void setHourHeightInPx(int hourHeightInPx) {
        // requestLayout reruns onMeasure, which sets the height to 24 times the new value.
        this.mHourHeightInPx = hourHeightInPx;
        requestLayout();
    }
}
