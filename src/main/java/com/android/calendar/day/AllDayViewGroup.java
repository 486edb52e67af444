/*
 * Lays out all-day events for a run of consecutive days as stacked rows of fixed-height bars, one
 * row per event column, with a per-day "N more" label when collapsed. setAllDayNumDays must be
 * called first to create one hidden label per day; setStartJulianDay and bind then supply the
 * shown range, the recycler and the binder, and setEvents (also reached through onUpdate) fills
 * the group. The AllDayManager reads desiredCollapsedHeight, desiredExpandedHeight and
 * shouldShowArrow, then calls setHeight, which switches between collapsed and expanded display.
 * onMeasure computes each child's bounds into its LayoutParams and onLayout applies them.
 */
package com.android.calendar.day;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.calendar.Event;
import com.android.calendar.day.event.DayAllDayView;
import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.recyclers.RecyclerManager;
import com.calvovik.android.R;

import java.util.List;

public class AllDayViewGroup extends ViewGroup implements AllDayNotifier,
        AbstractDayViewLoaderManager.OnDataChangedListener{

    /**
     * Rows shown before collapsing; in collapsed mode the last of these rows holds the "more"
     * labels instead of events.
     */
    private int mMaxUnexpandedEvents;
    /**
     * Lower bound on the row count used for both desired heights whenever at least one event
     * column exists.
     */
    private int mMinEventsToDisplay;
    private boolean mIsExpanded;
    /**
     * Height from the last setHeight call; onMeasure reports it as this group's height whatever
     * the children need.
     */
    private int mSpecifiedHeight;
    private AllDayManager mAllDayManager;

    private LayoutInflater mLayoutInflater;

    private int mAllDayEventHeight;
    private int mAllDayPadding;
    private int mExtraSmall;
    private int mMoreEventsTextViewRes;

    private int mGridlineSize;
    private Paint mPaint;
    private int mStartJulianDay;
    private RecyclerManager mRecyclerManager;
    private DayViewEventViewManager mViewManager;

    /**
     * One label per day, created in setAllDayNumDays; recycleViews keeps them as children, so they
     * are the only children left after recycling.
     */
    private TextView[] mMoreEventViews;
    private int mNumDays;

    /**
     * Largest event.getMaxColumns() among the last bound events, 0 when there are none; drives
     * shouldShowArrow and both desired heights.
     */
    private int mMaxEventsColumn;

    public AllDayViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mLayoutInflater = LayoutInflater.from(context);

        mAllDayEventHeight = context.getResources().getDimensionPixelSize(R.dimen.day_view_all_day_height);
        mAllDayPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        mExtraSmall = context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
        mGridlineSize = context.getResources().getDimensionPixelSize(R.dimen.day_view_major_gridline_size);

        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(context, R.color.geyser));

        // Styled attributes are read by index: 0 is the unexpanded row count (default 3), 1 the
        // minimum rows (default 1), 2 the label layout; the same defaults apply when attrs is
        // null.
        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.AllDayViewGroup);
            try {
                mMaxUnexpandedEvents = a.getInteger(0, 3);
                mMoreEventsTextViewRes = a.getResourceId(2, R.layout.all_day_more_events_layout);
                mMinEventsToDisplay = a.getInteger(1, 1);
            } finally {
                a.recycle();
            }
        } else {
            mMaxUnexpandedEvents = 3;
            mMoreEventsTextViewRes = R.layout.all_day_more_events_layout;
            mMinEventsToDisplay = 1;
        }

        // A ViewGroup skips onDraw by default; without this the day gridlines would never be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * Must run before clean or setEvents, since recycleViews and configureMoreEventViews index
     * mMoreEventViews. Each label sits in row mMaxUnexpandedEvents - 1 and spans day index i to i
     * + 1; unlike event views, these day values are 0-based indices, not Julian days.
     */
    public void setAllDayNumDays(int numDays) {
        mNumDays = numDays;
        mMoreEventViews = new TextView[mNumDays];
        for (int i = 0; i < mNumDays; i ++) {
            mMoreEventViews[i] = (TextView) mLayoutInflater.inflate(mMoreEventsTextViewRes, null);
            // generateDefaultLayoutParams returns this class's LayoutParams, so the cast holds.
            LayoutParams lp = (LayoutParams) generateDefaultLayoutParams();
            lp.columnIndex = mMaxUnexpandedEvents - 1;
            lp.startDay = i;
            lp.endDay = i + 1;
            lp.moreEvents = true;
            mMoreEventViews[i].setLayoutParams(lp);
            mMoreEventViews[i].setVisibility(View.GONE);
            addView(mMoreEventViews[i]);
        }
    }

    public void setStartJulianDay(int startJulianDay) {
        mStartJulianDay = startJulianDay;
    }

    public void bind(RecyclerManager recyclerManager, DayViewEventViewManager viewManager) {
        mRecyclerManager = recyclerManager;
        mViewManager = viewManager;
    }

    /**
     * With the column count at 0 both desired heights return 0; event views go back to the
     * recycler.
     */
    public void clean() {
        mMaxEventsColumn = 0;
        recycleViews();
    }

    // Keeps the "more events" views (hidden) and hands every other child back to the recycler.
    private void recycleViews() {
        // index only advances past label views; removing a child shifts the next one into the same
        // index, so the loop ends once only the labels remain.
        int index = 0;
        while (getChildCount() != mMoreEventViews.length) {
            View child = getChildAt(index);
            LayoutParams lp = ((LayoutParams) child.getLayoutParams());
            if (lp.moreEvents) {
                child.setVisibility(View.GONE);
                index++;
                continue;
            }
            removeView(child);
            mRecyclerManager.recycleView(child);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 700 over 7 days gives dayWidth 100, so boundaries fall at x 0, 100, up to
        // 700, each bar mGridlineSize wide and ending at its boundary; a single day gets no
        // gridlines.
        float dayWidth = getMeasuredWidth() / (float) mNumDays;
        if (mNumDays != 1) {
            for (int i = 0; i <= mNumDays; i++) {
                int day = (int) (i * dayWidth);
                canvas.drawRect(day - mGridlineSize, 0, day, getMeasuredHeight(), mPaint);
            }
        }
    }

    public void setEvents(List<Event> events, int startJulianDay) {
        // Results loaded for a start day other than the one now shown are dropped.
        if (mStartJulianDay != startJulianDay) {
            return;
        }
        recycleViews();
        int maxColumns = 0;
        // A null list leaves only the hidden labels and a column count of 0, without reconfiguring
        // labels or notifying the manager.
        if (events == null) {
            maxColumns = 0;
            mMaxEventsColumn = maxColumns;
            return;
        }
        for (Event event: events) {
            // Views come from the recycler and are bound by mViewManager; onMeasure later reads
            // their LayoutParams as a Julian-day span and a column.
            DayAllDayView view = mRecyclerManager.getView(DayAllDayView.class);
            mViewManager.bindView(view, event, mStartJulianDay, mNumDays);
            maxColumns = Math.max(maxColumns, event.getMaxColumns());
            addView(view);
        }
        mMaxEventsColumn = maxColumns;
        // Labels are set for the current mode before the manager recalculates; if the manager then
        // calls setHeight, they are recomputed for the mode it passes.
        configureMoreEventViews();
        if (mAllDayManager != null) {
            mAllDayManager.eventsChanged();
        }
    }

    /**
     * Does nothing unless some column exceeds the unexpanded limit; then collapsed mode hides
     * every event in row mMaxUnexpandedEvents - 1 or below and counts them per day, while expanded
     * mode shows all events and hides every label.
     */
    private void configureMoreEventViews() {
        if (shouldShowArrow()) {
            int[] eventsCount = new int[mMoreEventViews.length];
            if (!mIsExpanded) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    if (lp.moreEvents || lp.columnIndex < mMaxUnexpandedEvents - 1) {
                        continue;
                    }
                    // Julian days are shifted to 0-based indices and clamped to the shown range;
                    // example: start 100 with 7 days, an event from 98 to 102 counts for indices 0
                    // and 1 only.
                    for (int j = Math.max(lp.startDay - mStartJulianDay, 0);
                         j < Math.min(lp.endDay - mStartJulianDay, mNumDays); j ++) {
                         eventsCount[j]++;
                    }
                    child.setVisibility(View.GONE);
                }
                for (int i = 0; i < mMoreEventViews.length; i ++) {
                    // Example with 3 unexpanded rows: a day with events in rows 2, 3 and 4 shows a
                    // label counting 3 in row 2.
                    if (eventsCount[i] > 0) {
                        String text = getResources().getQuantityString(R.plurals.month_more_events, eventsCount[i],
                                eventsCount[i]);
                        mMoreEventViews[i].setText(text);
                        mMoreEventViews[i].setVisibility(View.VISIBLE);
                    } else {
                        mMoreEventViews[i].setVisibility(View.GONE);
                    }
                }
                return;
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setVisibility(((LayoutParams) child.getLayoutParams()).moreEvents ?View.GONE: View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float dayWidth = measuredWidth / (float) mNumDays;
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i ++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            boolean moreEvents = lp.moreEvents;
            int startDay = lp.startDay;
            // Label views already hold 0-based day indices; event views hold Julian days and are
            // shifted here.
            if (!moreEvents) {
                startDay -= mStartJulianDay;
            }
            int endDay = moreEvents ? lp.endDay : lp.endDay - mStartJulianDay;
            // In multi-day mode each view stops twice mExtraSmall short of its right day boundary;
            // a single day uses the full width.
            int extraSmall = mNumDays == 1? 0 : mExtraSmall * 2;
            lp.left = (int) (startDay * dayWidth) + getPaddingStart();
            lp.right = (int) (endDay * dayWidth) - getPaddingEnd() - extraSmall;
            // Rows stack with padding above each; example: row height 40, padding 4, no top
            // padding gives row 0 from 4 to 44 and row 1 from 48 to 88.
            lp.top = lp.columnIndex * mAllDayEventHeight + (lp.columnIndex + 1) * (mAllDayPadding) + getPaddingTop();
            lp.bottom = ((lp.columnIndex + 1) * mAllDayEventHeight) + (lp.columnIndex + 1) * (mAllDayPadding) +
                    getPaddingTop();
            child.measure(MeasureSpec.makeMeasureSpec(lp.right - lp.left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.bottom - lp.top, MeasureSpec.EXACTLY));
        }
        // The height comes from the manager through setHeight, not from the children.
        setMeasuredDimension(measuredWidth, mSpecifiedHeight);
    }

    @Override
    public boolean shouldShowArrow() {
        // True when more columns exist than the collapsed view shows.
        return mMaxEventsColumn > mMaxUnexpandedEvents;
    }

    @Override
    public int desiredCollapsedHeight() {
        // Zero with no events; otherwise rows = max(columns, minimum), capped at
        // mMaxUnexpandedEvents. Example: 3 unexpanded rows, 5 columns, height 40, padding 4 gives
        // 3 * 40 + 4 * 4 = 136 plus vertical padding.
        if (mMaxEventsColumn == 0) {
            return 0;
        }
        if (mMaxEventsColumn <= mMaxUnexpandedEvents) {
            int totalRows = Math.max(mMaxEventsColumn, mMinEventsToDisplay);
            return totalRows * mAllDayEventHeight + (totalRows + 1) * mAllDayPadding + getPaddingTop() + getPaddingBottom();
        }
        return mMaxUnexpandedEvents * mAllDayEventHeight + (mMaxUnexpandedEvents + 1) * mAllDayPadding + getPaddingTop()
                + getPaddingBottom();
    }

    @Override
    public int desiredExpandedHeight() {
        if (mMaxEventsColumn == 0) {
            return 0;
        }
        // Same formula without the cap, so 5 columns give 5 * 40 + 6 * 4 = 224 plus vertical
        // padding.
        int totalRows = Math.max(mMaxEventsColumn, mMinEventsToDisplay);
        return totalRows * mAllDayEventHeight + (totalRows + 1) * mAllDayPadding + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the bounds onMeasure stored in LayoutParams; GONE children are skipped in both
        // passes.
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i ++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.left, lp.top, lp.right, lp.bottom);
        }
    }

    @Override
    public void setAllDayManager(AllDayManager allDayManager) {
        mAllDayManager = allDayManager;
    }

    @Override
    public void setHeight(int height, boolean isExpanded) {
        // Called by the AllDayManager with the shared height; labels are reconfigured for the new
        // mode and requestLayout makes onMeasure report the new height.
        mIsExpanded = isExpanded;
        mSpecifiedHeight = height;
        configureMoreEventViews();
        requestLayout();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onUpdate(List<Event> events, List<NewEventDTO> newEvents,  int startJulianDay) {
        // Only the full event list is used; newEvents is ignored here and in the two callbacks
        // below.
        setEvents(events, startJulianDay);
    }

    @Override
    public void onNewEventsChanged(List<NewEventDTO> newEventDTOs,  int startJulianDay) {

    }

    @Override
    public void onNewEventsCleared(int startJulianDay) {

    }

    /**
     * startDay and endDay hold Julian days, end exclusive, for event views but 0-based day indices
     * for label views; columnIndex is the row; left, top, right and bottom are written by
     * onMeasure and read by onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int left;
        int top;
        int right;
        int bottom;
        public int startDay;
        public int endDay;
        boolean moreEvents;
        public int columnIndex;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
