/*
 * Shows a month pager above the list of one day's instances, both read from the calendar
 * provider's Instances table. For each month it shows, the pager calls onSetMonthParams, which
 * stores, for every day, the set of calendar ids with an instance that day. The pager then reads
 * those sets and the cached colors through getEvents and getColorFromCalendarId. Tapping a day
 * selects it in the pager and requeries the list. mJulianDay is shared with the adapter, so each
 * row knows which day is shown.
 */
package com.android.calendar.agenda;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.calendar.CalendarController;
import com.android.calendar.month.RIQMonthView;
import com.android.calendar.month.RIQMonthViewPager;
import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The calendar's month and agenda view: a month pager whose days carry a dot per calendar with
 * events, over the list of the selected day's events.
 */
public class AgendaFragment extends Fragment implements RIQMonthView.MonthEventsProvider,
        RIQMonthView.OnDayClickListener, RIQMonthViewPager.MonthParamsListener {
    /** Instance columns in the order RIQAgendaAdapter reads them. */
    static final String[] AGENDA_PROJECTION = {Instances._ID, Instances.TITLE, Instances.EVENT_LOCATION,
            Instances.ALL_DAY, Instances.HAS_ALARM, Instances.DISPLAY_COLOR, Instances.RRULE, Instances.BEGIN,
            Instances.END, Instances.EVENT_ID, Instances.START_DAY, Instances.END_DAY, Instances.SELF_ATTENDEE_STATUS};
    /**
     * Column indices 0 to 3 are read by position in onSetMonthParams.
     */
    private static final String[] MONTH_PROJECTION = {Instances.CALENDAR_ID, Instances.START_DAY,
            Instances.END_DAY, Instances.CALENDAR_COLOR};

    /**
     * Keyed by year × 12 + month. Months run 0 to 11, so December of one year and January of the
     * next get consecutive keys and never collide. Each value holds one set per day of that month.
     */
    private final Map<Integer, List<Set<Integer>>> mMonthEvents = new HashMap<>();
    /**
     * Colors are kept across months; the last row seen for a calendar wins.
     */
    private final Map<Integer, Integer> mCalendarColors = new HashMap<>();
    private RIQMonthViewPager mMonthViewPager;
    private RIQAgendaAdapter mAdapter;
    /**
     * The Julian day of the day currently listed; bindView copies it into each row so multi-day
     * events are laid out relative to that day.
     */
    private int mJulianDay;

    /** The month and agenda of the day of the given time. */
    public static AgendaFragment newInstance(long timeMillis) {
        AgendaFragment fragment = new AgendaFragment();
        Bundle args = new Bundle();
        args.putLong("time", timeMillis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agenda_fragment, container, false);
        // The overridden bindView passes the shown day to each row before it adjusts its layout
        // for events spanning several days.
        mAdapter = new RIQAgendaAdapter(requireContext(), R.layout.agenda_item) {
            @Override
            public void bindView(View itemView, Context context, Cursor cursor) {
                super.bindView(itemView, context, cursor);
                ViewHolder holder = (ViewHolder) itemView.getTag();
                holder.mJulianDay = mJulianDay;
                holder.updateItemLayoutForMultiDayEvent(context);
            }
        };
        ListView list = view.findViewById(R.id.agenda_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            // Indices follow AGENDA_PROJECTION: 9 is EVENT_ID, 7 BEGIN, 8 END, 12
            // SELF_ATTENDEE_STATUS and 3 ALL_DAY (non-zero means all day).
            Cursor c = (Cursor) mAdapter.getItem(position);
            CalendarController.getInstance(requireActivity()).sendEventRelatedEventWithExtra(this,
                    CalendarController.VIEW_EVENT, c.getLong(9), c.getLong(7), c.getLong(8), 0, 0,
                    CalendarController.EventInfo.buildViewExtraLong(c.getInt(12), c.getInt(3) != 0), c.getLong(7));
        });
        mMonthViewPager = view.findViewById(R.id.month_view_pager);
        Calendar today = Calendar.getInstance();
        // Without arguments, the current time is used.
        if (getArguments() != null) {
            today.setTimeInMillis(getArguments().getLong("time"));
        }
        mMonthViewPager.initialize(today, new ViewPager.SimpleOnPageChangeListener(), this, "agenda", this, this);
        // Must come after the adapter is created, since showDay swaps its cursor.
        showDay(today);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Changing to a null cursor closes the current one, so it is not left open once the list
        // is gone.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onDayClick(RIQMonthView view, Calendar day) {
        mMonthViewPager.setSelectedDayCalendar(day);
        showDay(day);
    }

    /** Lists the instances of the given day. */
    private void showDay(Calendar day) {
        // Spans local midnight to the next midnight. Adding a DATE rather than fixed milliseconds
        // keeps days of 23 or 25 hours correct.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        mJulianDay = julianDay(start.getTimeInMillis());
        // changeCursor closes the previous day's cursor.
        mAdapter.changeCursor(query(start, end, AGENDA_PROJECTION));
    }

    /** Gathers, for each day of the month, the calendars that have an instance on it. */
    @Override
    public void onSetMonthParams(int year, int month) {
        Calendar start = Calendar.getInstance();
        // Clearing resets the time fields, so start is midnight at the start of day 1.
        start.clear();
        start.set(year, month, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        int firstDay = julianDay(start.getTimeInMillis());
        int days = start.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<Set<Integer>> events = new ArrayList<>(days);
        for (int i = 0; i < days; i++) {
            events.add(new LinkedHashSet<>());
        }
        try (Cursor c = query(start, end, MONTH_PROJECTION)) {
            while (c != null && c.moveToNext()) {
                int calendarId = c.getInt(0);
                mCalendarColors.put(calendarId, c.getInt(3));
                // Clamps each instance's day span to this month. Example: in a 30-day month, an
                // instance from firstDay - 2 to firstDay + 1 marks indices 0 and 1 only. The sets
                // drop repeated ids and keep the order of first appearance, which follows BEGIN.
                for (int d = Math.max(c.getInt(1), firstDay); d <= Math.min(c.getInt(2), firstDay + days - 1); d++) {
                    events.get(d - firstDay).add(calendarId);
                }
            }
        }
        // Replaces any earlier result for the same month.
        mMonthEvents.put(year * 12 + month, events);
    }

    @Override
    public List<Set<Integer>> getEvents(int year, int month) {
        // Returns null for a month whose parameters have not been set yet.
        return mMonthEvents.get(year * 12 + month);
    }

    @Override
    public int getColorFromCalendarId(int calendarId) {
        Integer color = mCalendarColors.get(calendarId);
        // Calendars not seen yet get 0.
        return color == null ? 0 : color;
    }

    private Cursor query(Calendar start, Calendar end, String[] projection) {
        Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two path segments, begin and end in milliseconds.
        ContentUris.appendId(uri, start.getTimeInMillis());
        ContentUris.appendId(uri, end.getTimeInMillis());
        return requireContext().getContentResolver().query(uri.build(), projection, null, null,
                Instances.BEGIN + " ASC");
    }

    private static int julianDay(long millis) {
        // getOffset gives milliseconds, and getJulianDay takes the offset in seconds, so the
        // result is the local day number.
        return Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
    }
}
