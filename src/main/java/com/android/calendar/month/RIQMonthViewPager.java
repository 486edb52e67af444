/*
 * Shows a swipeable month calendar that keeps only five month views (the visible month, two before
 * and two after) and recycles them as the user pages. updateMonthViewsByCalendar fills or
 * refreshes the shared list, and the adapter pages straight from that same list. The inner
 * listener reorders the list whenever a swipe settles, snaps the pager back to the middle page and
 * animates the pager height to fit the new month. initialize must run before any other public
 * method, because it builds the views and creates the listener they use.
 */
package com.android.calendar.month;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.calvovik.android.ui.FixedViewPager;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RIQMonthViewPager extends FixedViewPager {
    /**
     * Holds the five views in page order, with capacity for the full window. The same list object
     * is shared with the adapter and the page listener, so rotating it here reorders the pages.
     */
    private final List<RIQMonthView> mMonthViews = new ArrayList<>(BACKWARD_PAGER_LIMIT + FORWARD_PAGER_LIMIT + 1);
    private RIQMonthView.OnDayClickListener mOnDayClickListener;
    private PageChangeListener mPageChangeListener;
    private RIQMonthView.MonthEventsProvider mMonthEventsProvider;
    private MonthParamsListener mMonthParamsListener;

    /**
     * Number of months kept after and before the centre page; the centre page index is
     * BACKWARD_PAGER_LIMIT, which is 2.
     */
    private static final int FORWARD_PAGER_LIMIT = 2;
    private static final int BACKWARD_PAGER_LIMIT = 2;

    public RIQMonthViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the views before creating the listener and adapter, since both keep a reference to
     * the list and read it by index. The internal listener is registered ahead of the caller's
     * listener, and the pager starts on index 2, the selected month.
     */
    public void initialize(@NonNull final Calendar selectedDayCalendar,
                           @NonNull final OnPageChangeListener onPageChangeListener,
                           @NonNull final RIQMonthView.OnDayClickListener onDayClickListener,
                           final String pageName,
                           final MonthParamsListener monthParamsListener,
                           final RIQMonthView.MonthEventsProvider monthEventsProvider) {
        mOnDayClickListener = onDayClickListener;
        mMonthParamsListener = monthParamsListener;
        mMonthEventsProvider = monthEventsProvider;
        updateMonthViewsByCalendar(selectedDayCalendar, false);
        mPageChangeListener = new PageChangeListener(this, mMonthViews, selectedDayCalendar, pageName, mMonthParamsListener);
        mPageChangeListener.mSelectedDayCalendar = selectedDayCalendar;
        addOnPageChangeListener(mPageChangeListener);
        addOnPageChangeListener(onPageChangeListener);
        setSwipeEnabled(true);
        setAdapter(new RIQMonthViewPagerAdapter(mMonthViews));
        setCurrentItem(BACKWARD_PAGER_LIMIT);     // start on selected month
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Only affects months recycled into the window later, through getSelectedDayInMonth; views
     * already on screen keep the day they were built with.
     */
    public void setSelectedDayCalendar(final Calendar calendar) {
        mPageChangeListener.mSelectedDayCalendar = calendar;
    }

    /**
     * Invalidates the centre view and its two neighbours so they redraw, for example after event
     * data changes.
     */
    public void refreshCurrentViews() {
        mMonthViews.get(2).invalidate();
        mMonthViews.get(3).invalidate();
        mMonthViews.get(1).invalidate();
    }

    /**
     * Reads the month from index 2, which after every settled swipe holds the visible month, and
     * returns midnight on its first day.
     */
    public Calendar getCurrentScrolledToMonth() {
        final RIQMonthView currentMonthView = mMonthViews.get(BACKWARD_PAGER_LIMIT);
        final Calendar calendar = Calendar.getInstance();
        calendar.set(currentMonthView.getYear(), currentMonthView.getMonth(), 1, 0, 0, 0);
        return calendar;
    }

    public Calendar getSelectedDayCalendar() {
        return mPageChangeListener.mSelectedDayCalendar;
    }

    /**
     * With shouldJustUpdate false it creates and appends five new views, so it belongs to the
     * first setup; with true it rewrites the existing views in place at the same indexes. Either
     * way each of the five months is reported to the params listener.
     */
    public void updateMonthViewsByCalendar(@NonNull final Calendar selectedDayCalendar,
                                           final boolean shouldJustUpdate) {
        final int selectedMonth = selectedDayCalendar.get(Calendar.MONTH);
        final int selectedYear = selectedDayCalendar.get(Calendar.YEAR);
        final int selectedDay = selectedDayCalendar.get(Calendar.DATE);
        final Calendar calendar = Calendar.getInstance();
        // Pins the calendar to the 1st so that stepping by months never depends on the selected
        // day of month.
        calendar.set(selectedYear, selectedMonth, 1, 0, 0);
        // one extra month back, since the loop advances before using the month
        calendar.add(Calendar.MONTH, -BACKWARD_PAGER_LIMIT - 1);
        final int pagerSize = BACKWARD_PAGER_LIMIT + FORWARD_PAGER_LIMIT + 1;
        // For a selected month M the loop visits M-2, M-1, M, M+1, M+2; for example, a selected
        // month of January gives November and December of the previous year, then January,
        // February and March.
        for (int i = 0; i < pagerSize; i++) {
            calendar.add(Calendar.MONTH, 1);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            // Only the view for the selected month gets a highlighted day; every other month gets
            // -1, meaning no selection.
            final int newSelectedDay = year == selectedYear && month == selectedMonth ? selectedDay : -1;
            if (!shouldJustUpdate) {
                final RIQMonthView monthView = RIQMonthView.newMonthView(getContext(), false, year, month, newSelectedDay);
                monthView.setOnDayClickListener(mOnDayClickListener);
                monthView.setEventsProvider(mMonthEventsProvider);
                mMonthViews.add(monthView);
            }
            else {
                RIQMonthView.updateMonthView(mMonthViews.get(i), year, month, newSelectedDay);
            }
            mMonthParamsListener.onSetMonthParams(year, month);
        }
    }

    /**
     * Rotates the view list when a swipe comes to rest and animates the pager height between
     * months. It shares the view list with the pager and adapter, and mCurrentMonthView carries
     * the target view from the scroll handler into the animation callbacks.
     */
    private static class PageChangeListener implements OnPageChangeListener, ValueAnimator.AnimatorUpdateListener {
        private final List<RIQMonthView> mMonthViews;
        private final ViewPager mViewPager;
        private final String mPageName;
        private final MonthParamsListener mMonthParamsListener;
        /**
         * Package-visible so the pager can replace the selected day without going through a
         * setter.
         */
        Calendar mSelectedDayCalendar = null;
        private RIQMonthView mCurrentMonthView;

        public PageChangeListener(@NonNull final ViewPager viewPager,
                                  @NonNull final List<RIQMonthView> monthViews,
                                  @NonNull final Calendar initialDate,
                                  final String pageName,
                                  final MonthParamsListener monthParamsListener) {
            mViewPager = viewPager;
            mMonthViews = monthViews;
            mPageName = pageName;
            mSelectedDayCalendar = initialDate;
            mMonthParamsListener = monthParamsListener;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        /**
         * Only the idle state is handled, so work happens once per settled swipe rather than while
         * dragging.
         */
        @Override
        public void onPageScrollStateChanged(final int state) {
            if (state == SCROLL_STATE_IDLE) {
                TrackingClient.logEvent("month_dropdown_nav_view_pager_scrolled", mPageName);
                final int index = mViewPager.getCurrentItem();
                // Captured before the list rotates, so the animation starts from the height of the
                // month that was centred.
                final RIQMonthView startingMonthView = mMonthViews.get(BACKWARD_PAGER_LIMIT);
                mCurrentMonthView = mMonthViews.get(index);
                // Landing on index 1 means one month back: the view at index 4 is reused for the
                // month before index 0 and inserted at the front. With a window of M-2 to M+2, the
                // result is M-3 to M+1, and the month the user landed on moves to index 2.
                if (index == 1) {
                    final Calendar calendar = RIQMonthView.getCalendarByMonthView(mMonthViews.get(0));
                    calendar.add(Calendar.MONTH, -1);
                    final RIQMonthView monthViewToUpdate = mMonthViews.remove(FORWARD_PAGER_LIMIT + BACKWARD_PAGER_LIMIT);
                    RIQMonthView.updateMonthView(monthViewToUpdate,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            getSelectedDayInMonth(calendar));
                    mMonthParamsListener.onSetMonthParams(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    mMonthViews.add(0, monthViewToUpdate);
                }
                else if (index == 3) {
                    final RIQMonthView lastMonthView = mMonthViews.get(FORWARD_PAGER_LIMIT + BACKWARD_PAGER_LIMIT);
                    final Calendar calendar = RIQMonthView.getCalendarByMonthView(lastMonthView);
                    // Resets the calendar to the 1st of the last view's month before adding one
                    // month.
                    calendar.set(lastMonthView.getYear(), lastMonthView.getMonth(), 1, 0, 0, 0);
                    calendar.add(Calendar.MONTH, 1);
                    final RIQMonthView monthViewToUpdate = mMonthViews.remove(0);
                    RIQMonthView.updateMonthView(monthViewToUpdate,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            getSelectedDayInMonth(calendar));
                    mMonthParamsListener.onSetMonthParams(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    mMonthViews.add(monthViewToUpdate);
                }
                // Jumps back to the centre without animation; because the list was just rotated,
                // index 2 already shows the month the user swiped to, so nothing visibly moves.
                mViewPager.setCurrentItem(BACKWARD_PAGER_LIMIT, false);
                // The adapter reports POSITION_NONE for every page, so this rebuilds all pages in
                // the new list order.
                mViewPager.getAdapter().notifyDataSetChanged();
                // The target height comes from mCurrentMonthView, which is the same view object
                // now sitting at index 2.
                final ValueAnimator heightAnimation = ValueAnimator.ofInt(RIQMonthView.getViewMeasuredHeight(startingMonthView),
                        RIQMonthView.getViewMeasuredHeight(mCurrentMonthView));
                heightAnimation.addUpdateListener(this);
                heightAnimation.start();
            }
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            final int calculatedValue = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
            layoutParams.height = calculatedValue;
            mViewPager.setLayoutParams(layoutParams);
            mViewPager.invalidate();
            layoutParams = mCurrentMonthView.getLayoutParams();
            layoutParams.height = calculatedValue;
            mCurrentMonthView.setLayoutParams(layoutParams);
        }

        /**
         * Returns false if either calendar is null, so a missing selected day simply means no
         * highlight.
         */
        private static boolean isSameMonthAndYear(@Nullable final Calendar calendar1,
                                                  @Nullable final Calendar calendar2) {
            return calendar1 != null
                    && calendar2 != null
                    && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        }

        /**
         * Returns the selected day of month if the recycled month matches the selected day's month
         * and year, otherwise -1 for no highlight.
         */
        private int getSelectedDayInMonth(@NonNull final Calendar newMonthInViewPager) {
            if (isSameMonthAndYear(mSelectedDayCalendar, newMonthInViewPager)) {
                return mSelectedDayCalendar.get(Calendar.DATE);
            }
            else {
                return -1;
            }
        }
    }

    /**
     * Called once for each month the pager builds or recycles into the window, with the month as a
     * zero-based Calendar.MONTH value.
     */
    public interface MonthParamsListener {
        void onSetMonthParams(int year, int month);
    }
}
