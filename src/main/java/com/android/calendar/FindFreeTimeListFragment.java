/*
 * Shows the free time slots for an event's guests and rooms as one scrolling list, and hands a
 * tapped slot back to a view model shared with the hosting activity. newInstance stores the view
 * model's class and the event's start time. onCreate uses the class to find the shared view model.
 * onCreateView builds the views, and then onViewCreated subscribes to the free-time results. Each
 * result goes to showFreeTimes, which rebuilds the flat row list that RowAdapter draws.
 * onCreateView must run before showFreeTimes, because the adapter and empty view are only created
 * there.
 */
package com.android.calendar;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.viewmodel.EditEventViewModel;
import com.android.emailcommon.dto.CalendarFreeTimeDTO;
import com.android.emailcommon.dto.CalendarFreeTimeItemDTO;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The times at which the event's guests and rooms are free: the best times first, then the free
 * times of each day. Picking one sets it as the event's time.
 */
public class FindFreeTimeListFragment<T extends ViewModel & FindFreeTimeListFragment.FindFreeTimeListener> extends Fragment {

    public interface FindFreeTimeListener {
        void onFreeTimeItemSelected(long start, long end, List<String> unavailableAttendees);
    }

    /**
     * Bundle keys for the listener's view model class and the event's start in milliseconds.
     */
    private static final String ARG_CLASS = "class";
    private static final String ARG_START = "start";

    private FindFreeTimeListener mListener;
    /**
     * Rows of two kinds in display order: String rows are section headers and
     * CalendarFreeTimeItemDTO rows are selectable slots. RowAdapter tells them apart with
     * instanceof.
     */
    private final List<Object> mRows = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private TextView mEmptyView;

    /**
     * The class is stored as a Serializable argument rather than an instance, so the fragment can
     * find the same view model again after it is recreated. originalStartMillis is later the
     * reference time for sorting out the free times.
     */
    public static <T extends ViewModel & FindFreeTimeListener> FindFreeTimeListFragment<T> newInstance(Class<T> clazz,
            long originalStartMillis) {
        FindFreeTimeListFragment<T> fragment = new FindFreeTimeListFragment<>();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLASS, clazz);
        args.putLong(ARG_START, originalStartMillis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the provider to the activity returns the instance the other screens of that
        // activity already hold, so a selection here reaches them. The cast is unchecked because
        // the argument comes back untyped.
        mListener = ViewModelProviders.of(requireActivity()).get((Class<T>) requireArguments().getSerializable(ARG_CLASS));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code. The FrameLayout stacks the empty-state text over the list
        // so either can be shown in the same place.
        ViewGroup root = new android.widget.FrameLayout(inflater.getContext());
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mAdapter = new RowAdapter();
        list.setAdapter(mAdapter);
        mEmptyView = new TextView(inflater.getContext());
        mEmptyView.setVisibility(View.GONE);
        root.addView(list);
        root.addView(mEmptyView);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only an EditEventViewModel supplies free times. With any other listener type nothing is
        // ever observed, the list stays empty and the empty view stays GONE.
        if (mListener instanceof EditEventViewModel) {
            ((EditEventViewModel) mListener).fetchFreeTime().observe(getViewLifecycleOwner(), this::showFreeTimes);
        }
    }

    @Override
    public void onResume() {
        // Sets the toolbar title on every resume, since another screen may have changed it. The
        // activity must implement RIQFragmentHost, or the cast throws ClassCastException.
        super.onResume();
        ((RIQFragmentHost) requireActivity()).getToolbarController()
                .setTitle(getString(R.string.calendar_find_free_time_label));
    }

    /**
     * Replaces all rows with a fresh result. A null result means the fetch failed, which selects
     * the no-network message. Example: 2 best times plus two days with 3 slots each gives 1 + 2 +
     * (1 + 3) × 2 = 11 rows.
     */
    void showFreeTimes(CalendarFreeTimeDTO freeTimes) {
        mRows.clear();
        long originalStart = requireArguments().getLong(ARG_START);
        Calendar originalStartCal = Calendar.getInstance();
        originalStartCal.setTimeInMillis(originalStart);
        // Null items are passed through when there is no result, so the processor decides what an
        // empty input yields.
        CalendarFreeTimeItemsProcessor processor = new CalendarFreeTimeItemsProcessor(requireContext(), originalStart,
                freeTimes == null ? null : freeTimes.freeTimeItems, originalStartCal, 0);
        // The best-times header is added only when there is at least one best time, so an empty
        // section never shows a lone header.
        if (!processor.mBestTimes.isEmpty()) {
            mRows.add(getString(R.string.calendar_find_free_time_best_times));
            mRows.addAll(processor.mBestTimes);
        }
        // Days are added in the sparse array's key order, each as a date header followed by that
        // day's slots.
        for (int i = 0; i < processor.mFreeTimeItemsByDateSparseArray.size(); i++) {
            long day = processor.mFreeTimeItemsByDateSparseArray.keyAt(i);
            mRows.add(DateUtils.formatDateTime(getContext(), day,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
            mRows.addAll(processor.mFreeTimeItemsByDateSparseArray.valueAt(i));
        }
        // The message is always set, but it only becomes visible when no rows were produced.
        mEmptyView.setText(freeTimes == null ? R.string.calendar_find_free_time_empty_view_subtitle_no_network
                : R.string.calendar_find_free_time_empty_view_subtitle_no_free_time);
        mEmptyView.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        // A full rebind is used because the row list was replaced wholesale rather than edited.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uses a single view type: header and slot rows are both plain padded TextViews, and only the
     * bound text and click listener differ.
     */
    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = parent.getResources().getDimensionPixelSize(R.dimen.padding_medium);
            row.setPadding(padding, padding, padding, padding);
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView row = (TextView) holder.itemView;
            Object item = mRows.get(position);
            if (item instanceof CalendarFreeTimeItemDTO) {
                final CalendarFreeTimeItemDTO freeTime = (CalendarFreeTimeItemDTO) item;
                String text = DateUtils.formatDateRange(getContext(), freeTime.startTimeMillis, freeTime.endTimeMillis,
                        DateUtils.FORMAT_SHOW_TIME);
                // Unavailable attendees are appended in parentheses, e.g. "10:00 – 11:00 (a, b)".
                // When the list is empty, only the time range shows.
                if (!freeTime.unavailableAttendees.isEmpty()) {
                    text += " (" + android.text.TextUtils.join(", ", freeTime.unavailableAttendees) + ")";
                }
                row.setText(text);
                // The listener receives a new list, so it can keep or change it without touching
                // the DTO held in mRows.
                row.setOnClickListener(v -> mListener.onFreeTimeItemSelected(freeTime.startTimeMillis,
                        freeTime.endTimeMillis, new ArrayList<>(freeTime.unavailableAttendees)));
            } else {
                row.setText((String) item);
                // Clearing is needed because a recycled view may still carry a slot's click
                // listener from an earlier bind.
                row.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
}
