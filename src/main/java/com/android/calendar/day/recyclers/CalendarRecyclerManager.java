/*
 * Keeps one ViewRecycler per event view class, made on the first request for that class and capped
 * at POOL_SIZE idle views. Each new view is built by createView, which gives it its id, the layout
 * params its parent type needs and the shared click listener, so a pooled view keeps them across
 * reuses. recycleView finds the pool by the view's exact runtime class and clears the view's tag
 * before pooling it, so a reused view carries no data from its last binding.
 */
package com.android.calendar.day.recyclers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.day.AllDayViewGroup;
import com.android.calendar.day.DayViewColumn;

import com.android.calendar.day.event.DayAllDayView;
import com.android.calendar.day.event.DayEventView;
import com.android.calendar.day.event.DayNewEventView;
import com.calvovik.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Pools the event views of the calendar day views. Every view it makes gets the id the fragment's
 * click handler switches on (R.id.event / R.id.new_event) and that click listener.
 */
public class CalendarRecyclerManager implements RecyclerManager {
    /**
     * Cap on idle views per class; a view recycled while this many are already waiting is not
     * kept.
     */
    private static final int POOL_SIZE = 30;

    private final Context mContext;
    private final View.OnClickListener mClickListener;
    /** Mode of the new-event views: 0 for the calendar ("+"), 1 for insert availability. */
    private final int mNewEventMode;
    /**
     * Keyed by exact class; a class outside the three event views gets a pool entry, but
     * createView rejects it as soon as a view is asked for.
     */
    private final Map<Class<? extends View>, ViewRecycler<? extends View>> mRecyclers = new HashMap<>();

    public CalendarRecyclerManager(Context context, View.OnClickListener clickListener, int newEventMode) {
        mContext = context;
        mClickListener = clickListener;
        mNewEventMode = newEventMode;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> ViewRecycler<T> recyclerFor(final Class<T> viewClass) {
        ViewRecycler<T> recycler = (ViewRecycler<T>) mRecyclers.get(viewClass);
        if (recycler == null) {
            // The factory casts createView's result back to T; the cast holds because createView
            // builds exactly the class it is given.
            recycler = new ViewRecycler<>(() -> viewClass.cast(createView(viewClass)), POOL_SIZE);
            mRecyclers.put(viewClass, recycler);
        }
        return recycler;
    }

    private View createView(Class<? extends View> viewClass) {
        View view;
        // The view managers fill in the placement fields of these layout params when binding.
        if (viewClass == DayEventView.class) {
            view = new DayEventView(mContext);
            view.setId(R.id.event);
            view.setLayoutParams(new DayViewColumn.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (viewClass == DayNewEventView.class) {
            view = new DayNewEventView(mContext, mNewEventMode);
            view.setId(R.id.new_event);
            view.setLayoutParams(new DayViewColumn.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (viewClass == DayAllDayView.class) {
            view = new DayAllDayView(mContext);
            view.setId(R.id.event);
            view.setLayoutParams(new AllDayViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Any class other than the three event views fails here, on the first getView that
            // needs a new view of it.
            throw new IllegalArgumentException("No event view of class " + viewClass);
        }
        // Set once at creation, so pooled views keep this listener through every reuse.
        view.setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public <T extends View> T getView(Class<T> viewClass) {
        return recyclerFor(viewClass).getView();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void recycleView(View view) {
        // Lookup is by getClass, so a view whose class was never requested through getView has no
        // pool and is silently not recycled.
        ViewRecycler<View> recycler = (ViewRecycler<View>) mRecyclers.get(view.getClass());
        if (recycler != null) {
            // The tag is cleared only when a pool exists; the pool may still turn the view down if
            // it is attached, full or already pooled.
            view.setTag(null);
            recycler.recycleView(view);
        }
    }
}
