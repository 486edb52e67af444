/*
 * Base RecyclerView adapter for day pages. Each bind connects the holder's all-day group and every
 * DayViewColumn in its column frame to the shared recycler and event-view managers. The attach,
 * detach and recycle callbacks hand the holder to subclass init and clean. It also keeps a
 * one-shot auto-scroll request, stored by setAutoScroll and applied when the matching position is
 * next bound.
 */
package com.android.calendar.day;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.recyclers.RecyclerManager;

public abstract class AbstractDayViewAdapter<T extends DayViewHolder> extends RecyclerView.Adapter<T> {
    private int mNumDays;
    protected int mTodayJulianDay;

    protected int mPageWidth;
    protected ScrollManager mScrollManager;

    protected AllDayManager mAllDayManager;
    protected AbstractDayViewLoaderManager<?> mDayViewLoaderManager;
    private DayViewColumn.Listener mNewEventListener;

    /**
     * -1 means no auto-scroll request is pending.
     */
    private int mAutoScrollPosition = -1;
    private int mAutoScrollOffset = -1;
    private Time mAutoScrollTime;
    private boolean mAutoScrollGoToExact;
    private boolean mAutoScrollFirstEvent;

    private RecyclerManager mRecyclerManager;
    private DayViewEventViewManager mViewManager;

    public AbstractDayViewAdapter(Context context, int numDays, int todayJulianDay, ScrollManager scrollManager, AllDayManager allDayManager, AbstractDayViewLoaderManager loaderManager, DayViewColumn.Listener newEventListener, RecyclerManager recyclerManager, DayViewEventViewManager viewManager) {
        mTodayJulianDay = todayJulianDay;
        mNumDays = numDays;
        mScrollManager = scrollManager;
        mAllDayManager = allDayManager;
        mDayViewLoaderManager = loaderManager;
        mNewEventListener = newEventListener;
        LayoutInflater.from(context);
        mRecyclerManager = recyclerManager;
        mViewManager = viewManager;
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        super.onViewAttachedToWindow(holder);

        init(holder);
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        super.onViewDetachedFromWindow(holder);

        clean(holder);
    }

    @Override
    public void onViewRecycled(T holder) {
        super.onViewRecycled(holder);

        // clean runs here as well as on detach, so a holder can reach clean through either path.
        clean(holder);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        final ViewGroup dayViewColumnFrame = holder.mDayViewColumnFrame;

        holder.mAllDayViewGroup.bind(mRecyclerManager, mViewManager);

        // Every child of the column frame is cast to DayViewColumn, so the frame must hold only
        // such children.
        for (int i = 0; i < dayViewColumnFrame.getChildCount(); i++) {
            DayViewColumn dayViewColumn = (DayViewColumn) dayViewColumnFrame.getChildAt(i);
            dayViewColumn.bind(mRecyclerManager, mViewManager, mNewEventListener, mTodayJulianDay);
        }

        // The request fires once: the position is reset to -1 before acting, so a later rebind of
        // the same position does not scroll again.
        if (position == mAutoScrollPosition) {
            mAutoScrollPosition = -1;

            // In first-event mode the offset picks which column child auto-scrolls; otherwise the
            // whole frame scrolls to the stored time, exactly or not according to the goToExact
            // flag.
            if (mAutoScrollFirstEvent) {
                DayViewColumn dayViewColumn = (DayViewColumn) dayViewColumnFrame.getChildAt(mAutoScrollOffset);
                dayViewColumn.setAutoScroll();
            } else {
                holder.mDayViewColumnFrame.scrollTo(mAutoScrollTime, mAutoScrollGoToExact);
            }
            // Offset and flags are reset after use; the stored time stays until the next
            // setAutoScroll.
            mAutoScrollOffset = 0;
            mAutoScrollGoToExact = false;
            mAutoScrollFirstEvent = false;
        }
    }

    protected abstract void init(T holder);

    protected abstract void clean(T holder);

    public int getNumDays() {
        return mNumDays;
    }

    public void setPageWidth(int pageWidth) {
        this.mPageWidth = pageWidth;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    /**
     * Only records the request; it takes effect only if autoScrollPosition is bound afterwards.
     */
    public void setAutoScroll(int autoScrollPosition, int autoScrollOffset, Time autoScrollTime, boolean autoScrollGoToExact, boolean autoScrollFirstEvent) {
        this.mAutoScrollPosition = autoScrollPosition;
        this.mAutoScrollOffset = autoScrollOffset;
        this.mAutoScrollTime = autoScrollTime;
        this.mAutoScrollGoToExact = autoScrollGoToExact;
        this.mAutoScrollFirstEvent = autoScrollFirstEvent;
    }
}
