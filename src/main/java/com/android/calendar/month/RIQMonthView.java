/*
 * Lays out one month as a grid of day cells, one row per week, and leaves painting each day to a
 * subclass through drawMonthDay. setMonthParams, reached through newMonthView or updateMonthView,
 * computes the day count, the offset of day 1 in its week and the row count. onMeasure, onDraw and
 * getDayFromLocation all read these, so it must run before the view is measured. Pixel sizes live
 * in static fields set by the first instance, and a tap released on a day selects it and reports
 * its date.
 */
package com.android.calendar.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * One month as a grid of day cells, a week a row (first day of the week from the locale). Subclasses
 * draw each day; taps on a day are reported to the OnDayClickListener.
 */
public abstract class RIQMonthView extends View {

    /** The calendars that have events on each day of a month. */
    public interface MonthEventsProvider {
        /** One set of calendar ids per day of the month (index = day - 1), or null. */
        List<Set<Integer>> getEvents(int year, int month);

        int getColorFromCalendarId(int calendarId);
    }

    public interface OnDayClickListener {
        void onDayClick(RIQMonthView view, Calendar day);
    }

    private static final int DAYS_IN_WEEK = 7;
    private static final int MAX_WEEKS = 6;

    protected static int sDaySelectedCircleSize;
    protected static int sEventCalendarCircleSpacing;
    protected static int sEventCalendarColorCircleSize;
    protected static int sEventCalendarPlusTextSize;
    protected static int sHalfDpOffset;
    private static int sRowHeight;

    protected MonthEventsProvider mEventsProvider;
    private OnDayClickListener mOnDayClickListener;

    protected final Paint mFutureMonthNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPastMonthNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mSelectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTodayCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mMonthDotsPlusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mFutureDayTextColor;
    protected int mSelectedNumberCircleColor;

    private boolean mFixedSixWeeks;
    protected int mYear;
    /**
     * The month as Calendar counts it, from 0, since it is passed straight to Calendar.set.
     */
    protected int mMonth;
    /** Selected day of the month, or -1. */
    protected int mSelectedDay = -1;
    protected boolean mHasToday;
    /** Today's day of the month when this view shows the current month. */
    protected int mToday = -1;
    /** Days in the month. */
    protected int mNumCells;
    /**
     * Empty cells before day 1 in the first row, 0 to 6.
     */
    private int mDayOffset;
    /**
     * Rows of the grid: 6 in fixed mode, else only the weeks the month touches.
     */
    private int mNumRows;
    private final Calendar mCalendar = Calendar.getInstance();

    protected RIQMonthView(Context context) {
        super(context);
        // sRowHeight doubles as the flag that the static sizes are set, so only the first view
        // converts them and later views reuse the same pixel values.
        if (sRowHeight == 0) {
            sRowHeight = dp(context, 44);
            sDaySelectedCircleSize = dp(context, 14);
            sEventCalendarCircleSpacing = dp(context, 7);
            sEventCalendarColorCircleSize = dp(context, 2);
            sEventCalendarPlusTextSize = dp(context, 10);
            // The result is at least 1px: at density 1, one dp is 1px and 1 / 2 would give 0.
            sHalfDpOffset = Math.max(1, dp(context, 1) / 2);
        }
        mFutureDayTextColor = Color.BLACK;
        mSelectedNumberCircleColor = ContextCompat.getColor(context, R.color.science_blue);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
        for (Paint p : new Paint[]{mFutureMonthNumPaint, mPastMonthNumPaint}) {
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(textSize);
            p.setTypeface(Typeface.DEFAULT);
        }
        mFutureMonthNumPaint.setColor(mFutureDayTextColor);
        mPastMonthNumPaint.setColor(Color.GRAY);
        mTodayCirclePaint.setStyle(Paint.Style.STROKE);
        mTodayCirclePaint.setStrokeWidth(dp(context, 1));
        mTodayCirclePaint.setColor(mSelectedNumberCircleColor);
        mMonthDotsPlusPaint.setTextAlign(Paint.Align.CENTER);
        mMonthDotsPlusPaint.setTextSize(sEventCalendarPlusTextSize);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** A month view of the app's style for that month, with selectedDay (or -1) selected. */
    public static RIQMonthView newMonthView(Context context, boolean fixedSixWeeks, int year, int month, int selectedDay) {
        // This always builds an RIQSimpleMonthView; mFixedSixWeeks is set before updateMonthView
        // because the row count depends on it.
        RIQMonthView view = new RIQSimpleMonthView(context);
        view.mFixedSixWeeks = fixedSixWeeks;
        updateMonthView(view, year, month, selectedDay);
        return view;
    }

    public static void updateMonthView(RIQMonthView view, int year, int month, int selectedDay) {
        view.setMonthParams(year, month, selectedDay);
    }

    /** The first day of the view's month, at midnight. */
    public static Calendar getCalendarByMonthView(RIQMonthView view) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(view.getYear(), view.getMonth(), 1);
        return calendar;
    }

    /** The height the view needs for its month's weeks. */
    public static int getViewMeasuredHeight(RIQMonthView view) {
        return view.mNumRows * sRowHeight;
    }

    void setMonthParams(int year, int month, int selectedDay) {
        mYear = year;
        mMonth = month;
        mSelectedDay = selectedDay;
        // Cleared first so that time and other fields from the previous month do not carry over.
        mCalendar.clear();
        mCalendar.set(year, month, 1);
        mNumCells = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // For example, a month whose day 1 is a Wednesday (DAY_OF_WEEK 4), with weeks starting on
        // Sunday (1), gives (4 − 1 + 7) % 7 = 3 blank cells; with Monday (2) first it gives 2.
        // Adding 7 before % keeps the result from going negative.
        mDayOffset = (mCalendar.get(Calendar.DAY_OF_WEEK) - mCalendar.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        // Ceiling division: an offset of 3 plus 31 days is 34 cells, and (34 + 6) / 7 = 5 rows.
        mNumRows = mFixedSixWeeks ? MAX_WEEKS : (mDayOffset + mNumCells + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK;
        Calendar today = Calendar.getInstance();
        mHasToday = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month;
        mToday = mHasToday ? today.get(Calendar.DAY_OF_MONTH) : -1;
        // Both calls are needed: the row count may change the height, and the cells must be
        // redrawn.
        requestLayout();
        invalidate();
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mOnDayClickListener = listener;
    }

    public void setEventsProvider(MonthEventsProvider provider) {
        mEventsProvider = provider;
    }

    /** True for days before today (all days of past months). */
    protected boolean isDayInPast(int day) {
        Calendar today = Calendar.getInstance();
        // Months become one counter so that years compare too: December of one year, y × 12 + 11,
        // comes before January of the next, (y + 1) × 12.
        int thisMonth = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);
        int viewMonth = mYear * 12 + mMonth;
        if (viewMonth != thisMonth) {
            return viewMonth < thisMonth;
        }
        return day < today.get(Calendar.DAY_OF_MONTH);
    }

    /** True when the date is not a day of this view's month. */
    protected boolean isOutOfRange(int year, int month, int day) {
        return year != mYear || month != mMonth || day < 1 || day > mNumCells;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the parent as given; height is rows × row height, e.g. 5 × 44dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mNumRows * sRowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int cellWidth = width / DAYS_IN_WEEK;
        for (int day = 1; day <= mNumCells; day++) {
            int cell = mDayOffset + day - 1;
            int row = cell / DAYS_IN_WEEK;
            int column = cell % DAYS_IN_WEEK;
            int startX = getPaddingLeft() + column * cellWidth;
            int startY = row * sRowHeight;
            drawMonthDay(canvas, mYear, mMonth, day, startX + cellWidth / 2, startY + sRowHeight / 2,
                    startX, startX + cellWidth, startY, startY + sRowHeight);
        }
    }

    public abstract void drawMonthDay(Canvas canvas, int year, int month, int day, int x, int y,
            int startX, int stopX, int startY, int stopY);

    /** The day of the month under a point, or -1. */
    int getDayFromLocation(float x, float y) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Taps in the padding, above the view or with no width left give -1; the width check also
        // avoids dividing by zero.
        if (x < getPaddingLeft() || x >= getPaddingLeft() + width || y < 0 || width <= 0) {
            return -1;
        }
        int column = (int) ((x - getPaddingLeft()) * DAYS_IN_WEEK / width);
        int row = (int) (y / sRowHeight);
        // For example, with width 700px, row height 88px and offset 3, a tap at x 250, y 100 gives
        // column 250 × 7 / 700 = 2 and row 1, so day 7 + 2 − 3 + 1 = 7. Cells before day 1 or
        // after the last day give -1.
        int day = row * DAYS_IN_WEEK + column - mDayOffset + 1;
        return day < 1 || day > mNumCells ? -1 : day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting picks a day; returning true for every event keeps the view
        // receiving the gesture up to ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int day = getDayFromLocation(event.getX(), event.getY());
            // Without a listener the tap is ignored and the selection does not move.
            if (day != -1 && mOnDayClickListener != null) {
                Calendar calendar = getCalendarByMonthView(this);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                mSelectedDay = day;
                invalidate();
                mOnDayClickListener.onDayClick(this, calendar);
            }
        }
        return true;
    }
}
