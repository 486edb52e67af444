/*
 * Renders one day as a vertical 24-hour column. onDraw paints the shading for time already past
 * and the hour and half-hour gridlines, dispatchDraw paints a now-line over the children, and
 * timed events are child views placed from per-child LayoutParams. Event data arrives through
 * setEvents, either directly or via the loader's onUpdate. setEvents recycles every existing child
 * and takes fresh views from the RecyclerManager, binding them through DayViewEventViewManager,
 * while onNewEventsChanged instead diffs the new-event views by key. bind must run before events
 * arrive, and updates are dropped unless their day matches setJulianDay. The hour height comes
 * from CalendarProperties on attach and through its listener afterwards.
 */
package com.android.calendar.day;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Trace;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.android.calendar.Event;
import com.android.calendar.day.event.DayEventView;
import com.android.calendar.day.event.DayNewEventView;
import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.recyclers.RecyclerManager;
import com.calvovik.android.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DayViewColumn extends ViewGroup
        implements CalendarPropertyListener, AbstractDayViewLoaderManager.OnDataChangedListener {

    /**
     * Receives single taps on empty column space; may be null, which the tap handler checks.
     */
    Listener mListener;
    int mPastBackgroundColor;
    int mTimelineColor;
    int mGridlineColor;
    private int mGridlineHeight;
    private int mMinorGridlineHeight;
    private int mBottomPadding;
    private int mColumnPadding;
    private Paint mPaint;
    private RecyclerManager mRecyclerManager;
    private DayViewEventViewManager mViewManager;
    private GestureDetector mGestureDetector;
    private int mEventPaddingStart;
    private int mEventPaddingEnd;
    private int mGridLinePaddingEnd;

    /**
     * Compared with mJulianDay to choose between full shading, partial shading up to now, or none.
     */
    int mTodayJulianDay;
    private int mTimelinePaddingStart;
    private int mTimelineRadius;
    private boolean mDrawVerticalLines;
    /**
     * Scratch object shared by onDraw and dispatchDraw, set to the current time on each frame.
     */
    Time mTime = new Time();
    /**
     * Pixels per hour; the column is always measured as 24 times this value.
     */
    int mHourHeightInPx;
    private CalendarProperties mCalendarProperties;
    int mJulianDay;
    private boolean mAutoScroll;
    /**
     * Maps each pending new-event DTO to its view, so onNewEventsChanged can rebind or remove
     * views one at a time by the DTO's own equality.
     */
    private HashMap<NewEventDTO, DayNewEventView> mDayNewEventViews = new HashMap<>();
    /**
     * Earliest start in millis among the timed events of the last setEvents; Long.MAX_VALUE means
     * no timed event is known yet.
     */
    long mEarliestEvent = Long.MAX_VALUE;

    public DayViewColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        mGridlineHeight = res.getDimensionPixelSize(R.dimen.day_view_major_gridline_size);
        mMinorGridlineHeight = res.getDimensionPixelSize(R.dimen.day_view_minor_gridline_size);
        // 1.5 dp rounded, e.g. 3 px at density 2; it is used both as the gap under each event and
        // as the now-line thickness.
        mBottomPadding = Math.round(1.5f * density);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridlineColor = ContextCompat.getColor(context, R.color.geyser);
        mPastBackgroundColor = ContextCompat.getColor(context, R.color.catskill_white);
        mTimelineColor = ContextCompat.getColor(context, R.color.inbox_blue);
        mGestureDetector = new GestureDetector(context, new CalendarGestureListener());
        // Without attributes the paddings stay 0, the right-edge vertical line is on and the
        // timeline circle radius is 4 dp.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DayViewColumn);
            try {
                mColumnPadding = a.getDimensionPixelSize(0, 0);
                mGridLinePaddingEnd = a.getDimensionPixelSize(4, 0);
                mDrawVerticalLines = a.getBoolean(1, true);
                mEventPaddingStart = a.getDimensionPixelSize(3, 0);
                mEventPaddingEnd = a.getDimensionPixelSize(2, 0);
                mTimelinePaddingStart = a.getDimensionPixelSize(6, 0);
                mTimelineRadius = a.getDimensionPixelSize(5, Math.round(4 * density));
            } finally {
                // Recycled in finally so the TypedArray is returned even if a read throws.
                a.recycle();
            }
        } else {
            mDrawVerticalLines = true;
            mTimelineRadius = Math.round(4 * density);
        }
        mCalendarProperties = CalendarProperties.getInstance(context);
        // A ViewGroup skips onDraw by default; clearing this flag makes the background and
        // gridline drawing run.
        setWillNotDraw(false);
    }

    /**
     * Must be called before events are set, because setEvents and the new-event callbacks use
     * these references without null checks.
     */
    public void bind(RecyclerManager recyclerManager, DayViewEventViewManager viewManager, Listener listener, int todayJulianDay) {
        mRecyclerManager = recyclerManager;
        mViewManager = viewManager;
        mListener = listener;
        mTodayJulianDay = todayJulianDay;
    }

    /**
     * If no timed event is known yet, the scroll is deferred until setEvents finds one; otherwise
     * it happens immediately.
     */
    public void setAutoScroll() {
        if (mEarliestEvent == Long.MAX_VALUE) {
            mAutoScroll = true;
        } else {
            doAutoScroll();
        }
    }

    /**
     * Requires the parent to be a DayViewColumnFrame. Passing goToExact false lands one hour row
     * above the earliest event's hour, and both fields are reset so each request scrolls only
     * once.
     */
    private void doAutoScroll() {
        Time time = new Time();
        time.set(mEarliestEvent);
        ((DayViewColumnFrame) getParent()).scrollTo(time, false);
        mAutoScroll = false;
        mEarliestEvent = Long.MAX_VALUE;
    }

    /**
     * Returns all children to the recycler and forgets the earliest event, so a later
     * setAutoScroll waits for new data.
     */
    public void clean() {
        recycleViews();
        mDayNewEventViews.clear();
        mEarliestEvent = Long.MAX_VALUE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int hourHeight = mHourHeightInPx;
        int width = getMeasuredWidth();
        if (mJulianDay < mTodayJulianDay) {
            // fill as past day
            mPaint.setColor(mPastBackgroundColor);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
        } else if (mJulianDay == mTodayJulianDay) {
            // fill only the part of today that has already passed
            mTime.setToNow();
            // Example: at 18:00 the minute is 1080, and 1080 / 1440 = 0.75, so the top three
            // quarters of the column are shaded.
            float minute = mTime.hour * 60
                    + mTime.minute;
            float timeFraction = minute / 1440.0f;
            float pastHeight = timeFraction * getMeasuredHeight();
            mPaint.setColor(mPastBackgroundColor);
            canvas.drawRect(0, 0, getMeasuredWidth(), pastHeight, mPaint);
        }
        mPaint.setColor(mGridlineColor);
        // A half hour in pixels; the first half-hour line is drawn before the loop because the
        // loop starts at the first hour boundary.
        int offset = hourHeight / 2;
        // draw initial crappy gridline.
        canvas.drawRect(0, offset, getMeasuredWidth() - mGridLinePaddingEnd, offset + mMinorGridlineHeight, mPaint);
        // With hourHeight 60 this draws a minor line at 30, a major line at 60, a minor line at 90
        // and so on, each stopping mGridLinePaddingEnd short of the right edge.
        for (int i = hourHeight; i < getMeasuredHeight(); i += hourHeight) {
            canvas.drawRect(0, i, getMeasuredWidth() - mGridLinePaddingEnd, i + mGridlineHeight, mPaint);
            canvas.drawRect(0, i + offset, getMeasuredWidth() - mGridLinePaddingEnd,
                    i + offset + mMinorGridlineHeight, mPaint);
        }
        if (mDrawVerticalLines) {
            // Right-edge separator, as wide as a major gridline.
            canvas.drawRect(width - mGridlineHeight, 0, width, getMeasuredHeight(), mPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the now-line lands on top of event views.
        super.dispatchDraw(canvas);
        float startX = mTimelinePaddingStart;
        float stopX = canvas.getWidth();
        if (mJulianDay == mTodayJulianDay) {
            mTime.setToNow();
            float minute = mTime.hour * 60
                    + mTime.minute;
            float timeFraction = minute / 1440.0f;
            // Same fraction as in onDraw, scaled by the canvas height instead of the measured
            // height.
            float pastHeight = timeFraction * canvas.getHeight();
            //draw the "timeline"
            mPaint.setColor(mTimelineColor);
            canvas.drawCircle(startX, pastHeight, mTimelineRadius, mPaint);
            // A bar mBottomPadding thick, centred on the current time, running from the circle to
            // the right edge.
            canvas.drawRect(startX, pastHeight - (mBottomPadding / 2.0f), stopX, pastHeight + (mBottomPadding / 2.0f), mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector only sees events no child consumed. Returning true always keeps the
        // column receiving the rest of a gesture after ACTION_DOWN.
        if (!super.dispatchTouchEvent(ev)) {
            mGestureDetector.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Trace.beginSection("day_column_meausre");
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores the measure spec and is always a full day.
        int height = mHourHeightInPx * 24;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            int fullEventViewWidth = width - mEventPaddingStart - mEventPaddingEnd;
            // Example: width 300, start and end padding 10 each, column padding 4 and 3 columns
            // give a full width of 280 and eventWidth (280 - 8) / 3 = 90; column 1 then gets left
            // 10 + 90 + 4 = 104 and right 194.
            int eventWidth = (fullEventViewWidth - (params.totalColumns - 1) * mColumnPadding) / params.totalColumns;
            params.left = mEventPaddingStart + params.columnIndex * eventWidth + params.columnIndex * mColumnPadding;
            params.right = params.left + eventWidth;
            float startHourFraction = params.startMinute / 60.0f;
            float endHourFraction = params.endMinute / 60.0f;
            // Example: startMinute 90 with 120 px per hour gives top 180; endMinute 150 gives 300
            // minus the bottom gap.
            params.top = Math.round(startHourFraction * mHourHeightInPx);
            params.bottom = Math.round((endHourFraction * mHourHeightInPx)) - mBottomPadding;

            // EXACTLY specs force the child into the computed box. The stored left, top, right and
            // bottom are what onLayout uses later.
            int widthMeasure = MeasureSpec.makeMeasureSpec(params.right - params.left, MeasureSpec.EXACTLY);
            int heightMeasure = MeasureSpec.makeMeasureSpec(params.bottom - params.top, MeasureSpec.EXACTLY);
            view.measure(widthMeasure, heightMeasure);
        }
        setMeasuredDimension(width, height);
        Trace.endSection();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Trace.beginSection("day_column_layout");
        // Uses only the box stored by onMeasure, so changes to LayoutParams take effect only after
        // the next measure pass.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();
            child.layout(childParams.left, childParams.top,
                    childParams.right, childParams.bottom);
        }
        Trace.endSection();
    }

    public void setEvents(List<Event> events, List<NewEventDTO> newEvents, int julianDay) {
        // Drops data for any other day, e.g. a late load for a day this column no longer shows.
        if (mJulianDay != julianDay) {
            return;
        }
        // Full rebuild: every child, timed and new-event alike, goes back to the recycler before
        // new views are bound.
        recycleViews();
        mDayNewEventViews.clear();
        mEarliestEvent = Long.MAX_VALUE;
        if (events != null) {
            for (Event event : events) {
                if (event.drawAsAllday()) {
                    // all-day events are not drawn in the column
                    continue;
                }
                // Only timed events count toward the auto-scroll target; new events and all-day
                // events do not.
                mEarliestEvent = Math.min(mEarliestEvent, event.startMillis);
                DayEventView view = mRecyclerManager.getView(DayEventView.class);
                mViewManager.bindView(view, event, mHourHeightInPx);
                addView(view);
            }
        }
        if (newEvents != null) {
            for (NewEventDTO newEvent : newEvents) {
                DayNewEventView view = mRecyclerManager.getView(DayNewEventView.class);
                mViewManager.bindView(view, newEvent);
                mDayNewEventViews.put(newEvent, view);
                addView(view);
            }
        }
        // Completes a scroll request that setAutoScroll deferred because no event was known then.
        if (mAutoScroll && mEarliestEvent != Long.MAX_VALUE) {
            doAutoScroll();
        }
    }

    private void recycleViews() {
        // Each view is detached before it is handed back to the recycler, repeating until no
        // children remain.
        while (getChildCount() != 0) {
            View view = getChildAt(0);
            removeView(view);
            mRecyclerManager.recycleView(view);
        }
    }

    @Override
    public void setHourHeightInPx(int hourHeightInPx) {
        // invalidate redraws the gridlines, and requestLayout remeasures because the column height
        // and every child box depend on this value.
        mHourHeightInPx = hourHeightInPx;
        invalidate();
        requestLayout();
    }

    @Override
    public void onUpdate(List<Event> events, List<NewEventDTO> newEvents, int julianDay) {
        setEvents(events, newEvents, julianDay);
    }

    @Override
    public void onNewEventsChanged(List<NewEventDTO> newEvents, int julianDay) {
        if (mJulianDay != julianDay) {
            return;
        }
        // Starts with every current key; each key still present in newEvents is struck off, so the
        // set ends up holding only stale entries.
        Set<NewEventDTO> removedEvents = new HashSet<>(mDayNewEventViews.keySet());
        for (NewEventDTO newEvent : newEvents) {
            DayNewEventView view = mDayNewEventViews.get(newEvent);
            // Existing views are rebound in place rather than replaced; only unseen DTOs get a
            // recycled view.
            if (view == null) {
                view = mRecyclerManager.getView(DayNewEventView.class);
                mDayNewEventViews.put(newEvent, view);
                addView(view);
            }
            mViewManager.bindView(view, newEvent);
            removedEvents.remove(newEvent);
        }
        for (NewEventDTO removedEvent : removedEvents) {
            DayNewEventView view = mDayNewEventViews.get(removedEvent);
            removeView(view);
            // Removal is by value, which drops the map entry whose view was just detached.
            mDayNewEventViews.values().remove(view);
            mRecyclerManager.recycleView(view);
        }
        // Needed because bindView changed LayoutParams that onMeasure turns into boxes.
        requestLayout();
    }

    @Override
    public void onNewEventsCleared(int julianDay) {
        if (mJulianDay != julianDay) {
            return;
        }
        // Only new-event views are removed; timed event views stay in place.
        for (DayNewEventView view : mDayNewEventViews.values()) {
            removeView(view);
            mRecyclerManager.recycleView(view);
        }
        mDayNewEventViews.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        // The current hour height is read before registering, so the first measure uses it. The
        // listener is removed on detach, so a detached column gets no updates.
        mHourHeightInPx = mCalendarProperties.getHourHeight();
        mCalendarProperties.addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mCalendarProperties.removeListener(this);
        super.onDetachedFromWindow();
    }

    public void setJulianDay(int julianDay) {
        mJulianDay = julianDay;
    }

    public int getJulianDay() {
        return mJulianDay;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // These overrides make every child carry this class's LayoutParams, which onMeasure and
        // onLayout cast to without checking.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            float y = e.getY();
            float hourFraction = y / mHourHeightInPx;
            if (mListener != null) {
                mListener.onTimeClicked(mJulianDay, hourFraction);
            }
            return true;
        }

    }

    /**
     * The public fields are written by DayViewEventViewManager; left, top, right and bottom are
     * computed in onMeasure and read in onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int startMinute;
        public int endMinute;
        public int totalColumns;
        public int columnIndex;
        int left;
        int top;
        int bottom;
        int right;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

    }

    public interface Listener {
        void onTimeClicked(int day, float hour);
    }

}
