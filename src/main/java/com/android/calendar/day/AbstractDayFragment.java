/*
 * Base fragment for a horizontally paging day/week view. onCreate restores the selected time and
 * day count from saved state or arguments, and gets the loader and scroll managers from subclass
 * hooks. onCreateView has the subclass inflate and assign the required views, then wires the
 * all-day manager, adapter and horizontal layout manager into the RecyclerView. While resumed it
 * is registered with the CalendarController: it calls goTo on resume and on navigation events, and
 * reloads on change events. On pause and save it turns the vertical scroll offset into a time, so
 * the position can be published and restored.
 */
package com.android.calendar.day;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarController;
import com.android.calendar.Event;
import com.android.calendar.ScrollDirectionListener;
import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.calvovik.android.R;

/**
 * The main view for the day / week calendar view.
 *
 * Subclasses must provide instantiations of SyncedScrollView, DayHourView, ImageView, FrameLayout, View and
 * DayViewRecyclerView.
 */
public abstract class AbstractDayFragment extends Fragment implements View.OnClickListener, CalendarController.EventHandler, DayViewColumn.Listener {

    /**
     * The six view fields from here through mRecyclerView must be assigned by inflateFragment;
     * onCreateView throws, naming each one left null.
     */
    protected SyncedScrollView mHoursContainer;
    protected DayHourView mDayHourView;
    protected FrameLayout mUpperLeftContainer;
    protected View mUpperLeftDivider;
    protected ImageView mAllDayImageView;
    protected DayViewRecyclerView mRecyclerView;
    /**
     * Created in onCreateView with horizontal orientation, so days page sideways.
     */
    protected LinearLayoutManager mLayoutManager;

    protected DayViewAllDayManager mAllDayManager;
    protected AbstractDayViewAdapter mDayViewAdapter;
    /**
     * Read from saved state (default 1) or from the num_days argument (0 if absent); onCreateView
     * also uses it to tell DayViewAllDayManager whether this is a single-day view.
     */
    protected int mNumDays;

    private CalendarController mCalendarController;
    protected AbstractDayViewLoaderManager mDayViewLoaderManager;

    /**
     * Time the view should show: set to now in onCreate, replaced by a saved or argument time, and
     * refreshed from the scroll position in onPause.
     */
    protected Time mSelectedTime = new Time();
    protected boolean mRestoreTime;
    /**
     * Consumed once: onResume passes it to goTo and then clears it.
     */
    protected boolean mAutoScroll;
    protected int mTodayJulianDay;
    /**
     * Scratch Time shared by getScrolledToTime, onPause and updateTitle; each overwrites it before
     * use, so its contents do not survive across these calls.
     */
    protected Time mTempTime;

    protected int mLastSelectedJulianDay;
    /**
     * Encoded as year * 100 + month by setLastSelectedTimes.
     */
    protected int mLastSelectedMonth;

    private CalendarProperties mCalendarProperties;

    /**
     * Obtained in onCreate from getDayViewScrollManager, so it exists before onCreateView adds
     * mHoursContainer to it.
     */
    protected ScrollManager mScrollManager;

    protected ScrollDirectionListener mScrollDirectionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // ScrollDirectionListener can be this fragment's parent fragment, or the context
        // (so long as it implements the correct interface).
        Fragment directParentFraganent = this.getParentFragment();
        // The parent fragment is checked first, so it wins over the host context when both
        // implement the interface; if neither does, the listener stays null.
        if (directParentFraganent != null && directParentFraganent instanceof ScrollDirectionListener) {
            mScrollDirectionListener = (ScrollDirectionListener) directParentFraganent;
        } else if (context instanceof ScrollDirectionListener) {
            mScrollDirectionListener = (ScrollDirectionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectedTime.setToNow();
        mTodayJulianDay = Time.getJulianDay(mSelectedTime.toMillis(false), mSelectedTime.gmtoff);

        Bundle arguments = getArguments();

        // Saved state takes precedence over arguments; a saved time of -1 means none was stored,
        // and a restored time always turns auto-scroll off.
        if (savedInstanceState != null) {
            mNumDays = savedInstanceState.getInt("key_num_days", 1);
            long savedTime = savedInstanceState.getLong("key_restore_time", -1);
            if (savedTime != -1) {
                mSelectedTime.set(savedTime);
                mRestoreTime = true;
                mAutoScroll = false;
            }
        } else if (arguments != null) {
            mNumDays = arguments.getInt("num_days");
            long startMillis = arguments.getLong("time_in_millis", 0);
            // A missing or non-positive time_in_millis leaves the selected time at now and both
            // flags at their defaults.
            if (startMillis > 0) {
                mSelectedTime.set(startMillis);
                mRestoreTime = arguments.getBoolean("restore_time", false);
                mAutoScroll = arguments.getBoolean("auto_scroll", false);
            }
        }

        // Both subclass hooks run here, before any view exists, so their implementations cannot
        // rely on the view fields.
        mDayViewLoaderManager = getDayViewLoaderManager();
        mScrollManager = getDayViewScrollManager();

        mTempTime = new Time();

        // Announces this view's day count to the controller as event type 8192 before any view is
        // built.
        mCalendarController = CalendarController.getInstance(getActivity());
        CalendarController.EventInfo eventInfo = new CalendarController.EventInfo();
        eventInfo.eventType = 8192L;
        eventInfo.numDays = mNumDays;
        mCalendarController.sendEvent(getContext(), eventInfo);

        mCalendarProperties = CalendarProperties.getInstance(getContext());
    }

    /**
     * Inflate the UI (view) for this fragment.  Fill in all the fields required for this adapter to work including:
     *
     * mUpperLeftContainer,
     * mUpperLeftDivider,
     * mAllDayImageView,
     * mRecyclerView,
     * mDayHourView,
     * mHoursContainer
     *
     * @return The inflated view
     */
    protected abstract View inflateFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Returns the missing view names joined by ", ", or null when all are set; setLength drops the
     * trailing separator, so with only mDayHourView missing the result is "mDayHourView".
     */
    private String checkInstantiatedFields() {
        StringBuilder result = new StringBuilder();

        if (mHoursContainer == null) result.append("mHoursContainer, ");
        if (mDayHourView == null) result.append("mDayHourView, ");
        if (mUpperLeftContainer == null) result.append("mUpperLeftContainer, ");
        if (mUpperLeftDivider == null) result.append("mUpperLeftDivider, ");
        if (mAllDayImageView == null) result.append("mAllDayImageView, ");
        if (mRecyclerView == null) result.append("mRecyclerView, ");

        if (result.length() > 0) {
            result.setLength(result.length() - 2);

            return result.toString();
        }
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and check the resultant fragment.
        View view = inflateFragment(inflater, container, savedInstanceState);
        String uninstantiatedFieldNames = checkInstantiatedFields();
        if (uninstantiatedFieldNames != null) {
            throw new RuntimeException("InflateFragment did not instantiate the following required fields: " + uninstantiatedFieldNames);
        }

        // mAllDayManager is assigned before getDayViewAdapter runs, so a subclass adapter factory
        // can pass it on.
        mAllDayManager = new DayViewAllDayManager(getContext(), mAllDayImageView, mUpperLeftContainer, mNumDays == 1, mUpperLeftDivider);
        mDayViewAdapter = getDayViewAdapter();
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        mRecyclerView.addOnScrollListener(getRecyclerViewScrollListener());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mDayViewAdapter);

        mAllDayImageView.setOnClickListener(this);

        // Synchronise the scrolling of the main hours_container view and the left scrolling view.
        mScrollManager.add(mHoursContainer);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered under key 1 only while resumed; onPause deregisters the same key.
        mCalendarController.registerEventHandler(1, this);

        // Clearing the flag right after means only the first resume can animate; later resumes
        // jump without it.
        goTo(mSelectedTime, mAutoScroll);
        mAutoScroll = false;
    }

    @Override
    public void onPause() {
        mCalendarController.deregisterEventHandler(1);
        // publish the currently scrolled-to time
        long currentMillis = getScrolledToTime();
        // The scroll position is captured before super.onPause, so the time published as event
        // type 1024 and kept in mSelectedTime matches the screen, and the next onResume returns to
        // it.
        mSelectedTime.set(currentMillis);
        mTempTime.set(currentMillis);
        mCalendarController.sendEvent(this, 1024L, mTempTime, mTempTime, mTempTime, -1, 0, 0, null, null);
        mRestoreTime = true;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("key_num_days", mNumDays);
        // Stores the current scroll time under the key onCreate reads back.
        outState.putLong("key_restore_time", getScrolledToTime());
        super.onSaveInstanceState(outState);
    }

    /**
     * @return A DayViewLoaderManager to be used by this fragment.
     */
    protected abstract AbstractDayViewLoaderManager getDayViewLoaderManager();

    /**
     * @return A DayViewAdapter to be used by this fragment.  The adapter will be used on the mRecyclerView
     * view.
     */
    protected abstract AbstractDayViewAdapter getDayViewAdapter();

    /**
     * @return An onScrollListener to be used by this fragment on the mRecyclerView view.
     */
    protected abstract RecyclerView.OnScrollListener getRecyclerViewScrollListener();

    /**
     * @return A DayViewScrollManager to be used by this fragment.
     */
    protected abstract DayViewScrollManager getDayViewScrollManager();

    @Override
    public long getSupportedEventTypes() {
        // 160 is the sum of 32 and 128, the two event types handleEvent acts on.
        return 160L;
    }

    @Override
    public void onDestroy() {
        // Loaders are torn down before the superclass finishes destroying the fragment.
        mDayViewLoaderManager.destroyLoaders();

        super.onDestroy();
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        long eventType = event.eventType;
        if (eventType == 32L) {
            // Animation is requested only when bit 0x10 of extraLong is set; for example 0x11
            // animates and 0x01 does not.
            boolean animate = (event.extraLong & 0x10L) != 0;
            goTo(event.selectedTime, animate);
        } else if (eventType == 128L) {
            eventsChanged();
        }
    }

    /**
     * Go to the time in the view.
     *
     * @param time the time to show
     * @param animateToday whether to scroll to the time
     */
    protected abstract void goTo(Time time, boolean animateToday);

    /**
     * Reached from handleEvent for event type 128; reloading is delegated entirely to the loader
     * manager.
     */
    public void eventsChanged() {
        mDayViewLoaderManager.reloadEvents();
    }

    @Override
    public void onTimeClicked(int column, float yInPixels) {
        // Converts the tapped column and vertical pixel offset into a start time, then asks the
        // loader manager to add a new event in that column.
        long startMillis = mDayViewLoaderManager.getStartMillisForNewEvent(30, column, yInPixels);
        mDayViewLoaderManager.addNewEvent(column, startMillis, 60);
    }

    /**
     * Maps the vertical scroll offset to a time on the current left-hand day: with hourHeight 100
     * and scrollY 250, hours is 2 and the remainder 50 / 100 = 0.5 gives 30 minutes, so 02:30.
     * Minutes are truncated, and hourHeight must be positive because it is an integer divisor.
     */
    long getScrolledToTime() {
        int y = mScrollManager.getScrollY();
        int hourHeight = mCalendarProperties.getHourHeight();
        int hours = y / hourHeight;

        float hourRemainder = (y % hourHeight) / (float) hourHeight;
        int minutes = (int) (hourRemainder * 60);

        mTempTime.setJulianDay(getCurrentJulianDay());
        mTempTime.hour = hours;
        mTempTime.minute = minutes;

        return mTempTime.toMillis(false);
    }

    /**
     * @return The julian day for the date which is on the left-hand side
     * of the view, partially.
     */
    protected abstract int getCurrentJulianDay();

    protected void updateTitle() {
        // Publishes the last selected day as event type 1024, passing null where onPause passes a
        // selected time.
        mTempTime.setJulianDay(mLastSelectedJulianDay);
        mCalendarController.sendEvent(this, 1024L, mTempTime, mTempTime, null, -1, 0, 0, null, null);
    }

    protected void setLastSelectedTimes(int julianDay, int year, int month) {
        mLastSelectedJulianDay = julianDay;
        // With month below 100, each year/month pair gives a distinct int ordered by year then
        // month; for example, year Y with month 3 gives Y * 100 + 3.
        mLastSelectedMonth = year * 100 + month;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the new-event and event views carry their data in the view tag,
        // and a null tag is ignored.
        switch (v.getId()) {
            case R.id.all_day_arrow:
                mAllDayManager.toggleExpanded();
                break;
            case R.id.new_event: {
                NewEventDTO newEventDTO = ((NewEventDTO) v.getTag());
                if (newEventDTO != null) {
                    // Requests a new event as type 1 with id -1, spanning the times stored on the
                    // tapped slot.
                    mCalendarController.sendEventRelatedEventWithExtra(this, 1L, -1L, newEventDTO.startMillis, newEventDTO.endMillis, 0, 0, 0, -1);
                }
                break;
            }
            case R.id.event: {
                Event event = (Event) v.getTag();
                if (event != null) {
                    // Opens the tapped event as type 2 with its id and times; the extra value is
                    // built from 0 and the event's all-day flag, and the start time is passed
                    // again as the last argument.
                    mCalendarController.sendEventRelatedEventWithExtra(this, 2L, event.id, event.startMillis, event.endMillis, 0, 0, CalendarController.EventInfo.buildViewExtraLong(0,event.allDay), event.startMillis);
                }
                break;
            }
        }
    }
}
