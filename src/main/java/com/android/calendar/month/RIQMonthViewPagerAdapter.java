/*
 * Pages a list of month views that it shares with its owner: positions map directly to list
 * indexes, so reordering the list and calling notifyDataSetChanged moves months between pages. It
 * also formats page titles, showing only the month name for the current year and month plus year
 * for any other year.
 */
package com.android.calendar.month;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RIQMonthViewPagerAdapter extends PagerAdapter {
    private final List<RIQMonthView> mMonthViews;
    private static SimpleDateFormat sMonthFormat, sMonthYearFormat;
    private static Calendar sTodayCalendar;

    public RIQMonthViewPagerAdapter(@NonNull final List<RIQMonthView> monthViews) {
        mMonthViews = monthViews;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        final RIQMonthView view = mMonthViews.get(position);
        // The same view objects move between positions after each rotation, so any old attachment
        // is removed before the view is added; adding a view that still has a parent throws.
        destroyItem(container, position, view);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, final int position,
                            @NonNull final Object object) {
        final View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return mMonthViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
        // Pages are keyed by the view itself, which is the object instantiateItem returns.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final RIQMonthView monthView = mMonthViews.get(position);
        final Calendar calendar = RIQMonthView.getCalendarByMonthView(monthView);
        return getMonthYearByCalendar(calendar);
    }

    /**
     * A null calendar is treated as today. A month in today's year shows as the month name only,
     * and a month in another year also shows the four-digit year.
     */
    public static CharSequence getMonthYearByCalendar(@Nullable final Calendar calendarInput) {
        final Calendar calendar = calendarInput != null ? calendarInput : getTodayCalendar();
        final int todayCalendarYear = getTodayCalendar().get(Calendar.YEAR);
        if (calendar.get(Calendar.YEAR) == todayCalendarYear) {
            return getMonthFormat().format(calendar.getTime());
        }
        else {
            return getMonthYearFormat().format(calendar.getTime());
        }
    }

    /**
     * Cached on first use and never refreshed, so "today's year" stays the year from the first
     * call for as long as the class is loaded.
     */
    private static Calendar getTodayCalendar() {
        if (sTodayCalendar == null) {
            sTodayCalendar = Calendar.getInstance();
        }
        return sTodayCalendar;
    }

    /**
     * Both formatters use the default locale as it was when first requested.
     */
    private static SimpleDateFormat getMonthFormat() {
        if (sMonthFormat == null) {
            sMonthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        }
        return sMonthFormat;
    }

    private static SimpleDateFormat getMonthYearFormat() {
        if (sMonthYearFormat == null) {
            sMonthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        }
        return sMonthYearFormat;
    }

    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }
}
