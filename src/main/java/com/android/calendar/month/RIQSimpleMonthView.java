/*
 * Paints a single day cell of a month grid in layers: a shaded band for past days with rounded
 * ends, then a selection or today circle, then the day number, then up to three calendar-colour
 * dots for that day's events. The colour of each dot comes from the events provider, which is
 * queried once per cell.
 */
package com.android.calendar.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Month view that draws each day with past-day shading, selection/today circles
 * and dots for the calendars that have events on that day.
 */
public class RIQSimpleMonthView extends RIQMonthView {
    private final Rect mTextBounds = new Rect();
    private final RectF mRoundRect = new RectF();
    /**
     * Corner radius for the ends of the past-day band, read from a dimension resource.
     */
    private final float mRectRadius;

    public RIQSimpleMonthView(final Context context) {
        super(context);
        mRectRadius = context.getResources().getDimension(R.dimen.month_rounded_rect_corner_radius);
    }

    @Override
    public void drawMonthDay(final Canvas canvas, final int year, final int month, final int day,
                             final int x, final int y, final int startX, final int stopX,
                             final int startY, final int stopY) {
        // Cells outside the month's range are left blank.
        if (isOutOfRange(year, month, day)) {
            return;
        }
        final boolean isDayInPast = isDayInPast(day);
        // Insets the cell by sHalfDpOffset at top and bottom so bands in neighbouring rows do not
        // touch.
        final int startYAdjusted = startY + sHalfDpOffset;
        final int stopYAdjusted = stopY - sHalfDpOffset;
        final int cellCenterY = (startYAdjusted + stopYAdjusted) / 2;
        final int cellCenterX = (startX + stopX) / 2;
        if (isDayInPast) {
            // Reuses the selection paint for shading; its colour is set again before the selection
            // circle is drawn.
            mSelectedCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.catskill_white));
            // Day 1 gets a rounded left end: a square rectangle from one radius in, plus a rounded
            // rectangle two radii wide on the left edge. Together they cover the cell with only
            // the left corners rounded.
            if (day == 1) {
                canvas.drawRect(startX + mRectRadius, startYAdjusted, stopX, stopYAdjusted, mSelectedCirclePaint);
                mRoundRect.left = startX;
                mRoundRect.top = startYAdjusted;
                mRoundRect.right = startX + 2 * mRectRadius;
                mRoundRect.bottom = stopYAdjusted;
                canvas.drawRoundRect(mRoundRect, mRectRadius, mRectRadius, mSelectedCirclePaint);
            }
            else if ((mHasToday && day == mToday - 1) || day == mNumCells) {
                canvas.drawRect(startX, startYAdjusted, stopX - mRectRadius, stopYAdjusted, mSelectedCirclePaint);
                mRoundRect.left = stopX - 2 * mRectRadius;
                mRoundRect.top = startYAdjusted;
                mRoundRect.right = stopX;
                mRoundRect.bottom = stopYAdjusted;
                canvas.drawRoundRect(mRoundRect, mRectRadius, mRectRadius, mSelectedCirclePaint);
            }
            else {
                canvas.drawRect(startX, startYAdjusted, stopX, stopYAdjusted, mSelectedCirclePaint);
            }
        }
        // The selection circle takes priority; the today circle is drawn only when today is not
        // the selected day.
        if (mSelectedDay == day) {
            mSelectedCirclePaint.setColor(mSelectedNumberCircleColor);
            canvas.drawCircle(cellCenterX, cellCenterY, sDaySelectedCircleSize, mSelectedCirclePaint);
        }
        else if (mHasToday && mToday == day) {
            canvas.drawCircle(cellCenterX, cellCenterY, sDaySelectedCircleSize, mTodayCirclePaint);
        }
        // A selected past day uses the future-day paint so its number stays readable on the
        // selection circle.
        final Paint monthDayNumPaint = (isDayInPast && mSelectedDay != day) ?
                mPastMonthNumPaint : mFutureMonthNumPaint;

        final String dayText = String.format(Locale.getDefault(), "%d", day);
        monthDayNumPaint.getTextBounds(dayText, 0, dayText.length(), mTextBounds);
        // Text bounds are measured relative to the baseline, so exactCenterY is negative;
        // subtracting it places the visual middle of the digits at the cell centre.
        canvas.drawText(dayText, cellCenterX, cellCenterY - mTextBounds.exactCenterY(), monthDayNumPaint);

        final List<Set<Integer>> calendarIds = mEventsProvider.getEvents(year, month);
        // The provider's list is indexed by day minus one; this guard skips cells when the list is
        // null, empty or too short for this day.
        if (calendarIds != null && !calendarIds.isEmpty() && day > 0 && day <= calendarIds.size()) {
            final Set<Integer> calendarIdsForDay = calendarIds.get(day - 1);
            final boolean hasMoreThanMaxEvents = calendarIdsForDay.size() > 3;
            final int numEventsToShow = Math.min(calendarIdsForDay.size(), 3);
            // Starts the dot slots centred on the cell: 3 dots sit at -1, 0 and 1, and 2 dots at
            // -0.5 and 0.5, each times sEventCalendarCircleSpacing.
            float firstXOfEvents = (numEventsToShow - 1) * -0.5f;
            // Dots sit below the number, offset from the centre by 1.05 times the measured text
            // height.
            final int cellBottomY = cellCenterY + (int) (mTextBounds.height() * 1.05f);
            int i = 0;
            for (final Integer calendarId : calendarIdsForDay) {
                // With more than three calendars, two dots are drawn and the third slot, at offset
                // +1, shows a "+" in the future-day text colour instead.
                if (i == 2 && hasMoreThanMaxEvents) {
                    mMonthDotsPlusPaint.setColor(mFutureDayTextColor);
                    canvas.drawText(
                            "+",
                            cellCenterX + firstXOfEvents * sEventCalendarCircleSpacing,
                            cellBottomY + sEventCalendarPlusTextSize * .35f,
                            mMonthDotsPlusPaint
                    );
                    break;
                }
                mMonthDotsPlusPaint.setColor(mEventsProvider.getColorFromCalendarId(calendarId));
                canvas.drawCircle(
                        cellCenterX + sEventCalendarCircleSpacing * firstXOfEvents,
                        cellBottomY,
                        sEventCalendarColorCircleSize,
                        mMonthDotsPlusPaint
                );
                ++firstXOfEvents;
                ++i;
            }
        }
    }
}
