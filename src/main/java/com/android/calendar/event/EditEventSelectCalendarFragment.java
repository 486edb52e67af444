/*
 * Lists the calendars passed in the arguments and lets the user pick one. The pick is reported to
 * an activity-scoped view model, the calendar's account name is stored as the default-calendar
 * preference, and the screen pops itself off the back stack. newInstance stores the items as
 * parcelables along with the listener's view-model class. onCreate copies the items, onCreateView
 * gives them to an EditEventSelectedCalendarAdapter, and onActivityCreated resolves the listener
 * that taps are routed to.
 */
package com.android.calendar.event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarItem;
import com.android.calendar.Utils;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class EditEventSelectCalendarFragment<T extends ViewModel & EditEventSelectCalendarFragment.SelectedCalendarFragmentListener> extends Fragment
        implements EditEventSelectedCalendarAdapter.SelectedCalendarViewHolder.Listener{

    private SelectedCalendarFragmentListener mSelectedCalendarFragmentListener;
    private List<CalendarItem> mCalendarItemList = new ArrayList<>();
    private RIQFragmentHost mRIQFragmentHost;

    /**
     * The bound makes the passed class both a ViewModel and a SelectedCalendarFragmentListener, so
     * the cast in onActivityCreated holds.
     */
    public static <T extends ViewModel & SelectedCalendarFragmentListener> EditEventSelectCalendarFragment newInstance(Class<T> clazz,
                                                                                                                   ArrayList<CalendarItem> calendarItems) {
        EditEventSelectCalendarFragment fragment = new EditEventSelectCalendarFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelableArrayList("selected_calendar_items", calendarItems);
        bundle.putSerializable("class", clazz);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mRIQFragmentHost = (RIQFragmentHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RIQFragmentHost");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Null or empty arguments are fatal, since the items and the listener class both come from
        // them.
        if(bundle == null || bundle.isEmpty())
        {
            throw new RuntimeException("Unable to set listener, View Model should implement the interface");
        }
        // A missing key leaves the list empty.
        ArrayList<CalendarItem> homeCalendarItems = bundle.getParcelableArrayList("selected_calendar_items");
        if (homeCalendarItems != null) {
            mCalendarItemList.addAll(homeCalendarItems);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_event_select_calendar, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.edit_event_select_calendar_recycler_view);
        EditEventSelectedCalendarAdapter eventSelectedCalendarAdapter = new EditEventSelectedCalendarAdapter(this);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        recyclerView.setAdapter(eventSelectedCalendarAdapter);
        // The adapter copies the items into its own list and redraws.
        eventSelectedCalendarAdapter.setCalendarItems(mCalendarItemList);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Unlike the attendees screen, a missing class does not throw. The listener stays null,
        // and taps then do nothing.
        if (bundle != null && bundle.containsKey("class")) {
            Class clazz = (Class<T>) bundle.getSerializable("class");
            if (clazz != null) {
                this.mSelectedCalendarFragmentListener = (SelectedCalendarFragmentListener) ViewModelProviders.of(getActivity()).get(clazz);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mRIQFragmentHost.getToolbarController().setTitle((getString(R.string.select_calendar_label)));
    }

    @Override
    public void onCalendarSelected(CalendarItem calendarItem) {
        // Without a listener the tap is ignored completely: no preference is written and the
        // screen stays open.
        if(this.mSelectedCalendarFragmentListener != null) {
            this.mSelectedCalendarFragmentListener.onCalendarItemSelected(calendarItem);
            // The stored value is the account name, not the calendar name.
            Utils.setSharedPreference(getContext(), "preference_defaultCalendar", calendarItem.mAccountName);
            // Returns to the previous screen once a calendar is chosen.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public interface SelectedCalendarFragmentListener {
        void onCalendarItemSelected(CalendarItem item);
    }
}
