/*
 * Shows an event's attendees as a checkable list and lets the user start one email to the
 * attendees they pick. newInstance packs the attendee list into the arguments, onCreate unpacks
 * it, and onCreateView filters it and hands it to an EventAttendeesAdapter in checked mode, with
 * this fragment as its listener. Each time the checked set changes, the adapter calls
 * onCheckedAttendeesChanged, which stores the list and restyles the follow-up button. Tapping that
 * button opens compose with the stored attendees. The host activity must implement
 * RIQFragmentHost, which also supplies the toolbar that this fragment restyles and later resets.
 */
package com.android.calendar.event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarEventModel;
import com.android.mail.compose.RIQComposeActivity;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class EmailAttendeesFragment extends Fragment implements EventAttendeesAdapter.Listener, View.OnClickListener {

    /**
     * Captured in onAttach and read by initToolbarController, so it must be set before
     * onCreateView runs; the fragment lifecycle calls onAttach first.
     */
    private RIQFragmentHost mFragmentHost;
    private ArrayList<CalendarEventModel.Attendee> mAttendees;
    /**
     * Starts empty, so a button tap before any selection opens nothing. Each adapter callback
     * replaces the whole list rather than editing it.
     */
    private ArrayList<CalendarEventModel.Attendee> mCheckedAttendees = new ArrayList<>();
    private TextView mFollowUpButton;
    private RIQToolbarController mToolbarController;

    public static EmailAttendeesFragment newInstance(ArrayList<CalendarEventModel.Attendee> attendees) {
        EmailAttendeesFragment fragment = new EmailAttendeesFragment();
        // The key used here must match the one onCreate reads back.
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList("attendees_list", attendees);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFragmentHost = (RIQFragmentHost) context;
        } catch (ClassCastException e) {
            // Rethrows with a message that names the host, so a wrong host fails at attach time
            // rather than on first use.
            throw new ClassCastException(context.toString() + " must implement RIQFragmentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, mAttendees stays null, and onCreateView treats that the same as an
        // empty list.
        if (args != null && !args.isEmpty()) {
            mAttendees = args.getParcelableArrayList("attendees_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_email_attendees, container, false);

        mFollowUpButton = (TextView) view.findViewById(R.id.event_email_attendees_follow_up_button);
        // Starts at the zero-count plural; onCheckedAttendeesChanged rewrites it as the selection
        // changes.
        mFollowUpButton.setText(getResources().getQuantityString(R.plurals.follow_up_with_people, 0, 0));
        mFollowUpButton.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.event_email_attendees_recycler_view);
        RecyclerView.LayoutManager linearLayoutManager = new WorkaroundLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // true selects the checkable view holders. The null row-tap listener is only used by the
        // plain holders, which checked mode never creates.
        final EventAttendeesAdapter attendeesAdapter = new EventAttendeesAdapter(getContext(), this, null, true);
        recyclerView.setAdapter(attendeesAdapter);

        List<CalendarEventModel.Attendee> filteredAttendeesList = new ArrayList<>();
        if (mAttendees != null && !mAttendees.isEmpty()) {
            for (CalendarEventModel.Attendee attendee : mAttendees) {
                // Attendees whose mType is 3 are dropped before display. If none are left,
                // setAttendeesList returns early and the list shows no rows, not even the
                // select-all row.
                if (attendee.mType != 3) {
                    filteredAttendeesList.add(attendee);
                }
            }
        }
        attendeesAdapter.setAttendeesList(filteredAttendeesList);

        initToolbarController();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mToolbarController != null) {
            // Undoes the close icon and title set in initToolbarController, so the shared toolbar
            // does not keep this screen's look after the view is gone.
            mToolbarController.getActionBar().setHomeAsUpIndicator(null);
            mToolbarController.resetToolbarView();
        }
    }

    private void initToolbarController() {
        mToolbarController = mFragmentHost.getToolbarController();
        if (mToolbarController != null) {
            mToolbarController.getActionBar().setHomeAsUpIndicator(R.drawable.ic_close_24_white);
            mToolbarController.setTitle(getString(R.string.email_attendees_label));
        }
    }

    @Override
    public void onCheckedAttendeesChanged(int count, ArrayList<CalendarEventModel.Attendee> checkedAttendees) {
        // Keeps the adapter's list as given; onClick reads it later.
        mCheckedAttendees = checkedAttendees;
        mFollowUpButton.setText(getResources().getQuantityString(R.plurals.follow_up_with_people, count, count));

        // With none selected, the button gets a white background and cadet blue text. With one or
        // more, it gets the science-blue selector background and white text.
        if (count == 0) {
            mFollowUpButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            mFollowUpButton.setTextColor(ContextCompat.getColor(getContext(), R.color.cadet_blue));
        } else {
            mFollowUpButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_background_science_blue));
            mFollowUpButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_email_attendees_follow_up_button:
                // The button stays clickable when nothing is checked, so this guard is what stops
                // compose from opening with no recipients.
                if (!mCheckedAttendees.isEmpty()) {
                    RIQComposeActivity.compose(getContext(), null, EventViewUtils.attendeesListToString(mCheckedAttendees), true);
                }
                break;
        }
    }
}
