/*
 * Shows the event's calendar owner and attendees in a RecyclerView, split into attendees whose
 * calendars are accessible and those whose calendars are not, and passes user actions on that list
 * to its parent fragment. The data arrives through the arguments Bundle built by newInstance, is
 * unpacked in onCreate and handed to the adapter in onCreateView. Later changes arrive through the
 * updateable-fragment callbacks, which push new attendee lists and image URLs straight into the
 * adapter. Taps on attendee rows open a contact screen, while removals, owner changes and the add
 * button are forwarded to the parent's Listener.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsertAvailabilityDetailsAttendeesFragment extends Fragment
        implements View.OnClickListener,
        InsertAvailabilityCalendarAttendeesAccessAdapter.AttendeesCalendarAccessViewHolder.Listener,
        InsertAvailabilityDetailsUpdateableFragmentListener {
    /**
     * Parent fragment set in onAttach; every call through it is null-checked.
     */
    private Listener mListener;
    private InsertAvailabilityCalendarAttendeesAccessAdapter mAdapter;
    /**
     * Owner email and name are read only in onCreateView, when the adapter is built, so
     * onEventRequestDTOUpdated changes them only for an adapter created later.
     */
    private String mCalendarOwnerEmail;
    private String mCalendarOwnerName;
    /**
     * These empty defaults stay in place when onCreate finds no arguments, so the adapter gets
     * empty collections rather than null in that case.
     */
    private List<String> mAttendeesWithAccess = Collections.emptyList();
    private List<String> mAttendeesWithoutAccess = Collections.emptyList();
    private Map<String, String> mAttendeesNameMap = Collections.emptyMap();
    private Map<String, String> mAttendeeImageUrlMap = Collections.emptyMap();

    /**
     * Requires the parent fragment, not the hosting activity, to implement Listener; otherwise
     * attaching fails with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof Listener) {
            mListener = (Listener) getParentFragment();
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    /**
     * Packs every input into the arguments Bundle so the system can recreate the fragment with the
     * same data. The casts require an ArrayList for both lists and a Serializable object for both
     * maps; any other type fails here with a ClassCastException.
     */
    public static InsertAvailabilityDetailsAttendeesFragment newInstance(
            String calendarOwnerEmail, String calendarOwnerName, List<String> attendeesWithAccess,
            List<String> attendeesWithoutAccess, Map<String, String> attendeesNamesMap,
            Map<String, String> attendeesImageUrlMap) {

        InsertAvailabilityDetailsAttendeesFragment insertAvailabilityDetailsAttendeeFragmentList
                = new InsertAvailabilityDetailsAttendeesFragment();

        int bundleSize = 6;
        Bundle args = new Bundle(bundleSize);
        args.putString("calendar_owner_email", calendarOwnerEmail);
        args.putString("calendar_owner_name", calendarOwnerName);
        args.putStringArrayList("attendees_with_access", (ArrayList<String>) attendeesWithAccess);
        args.putStringArrayList("attendees_without_access",
                (ArrayList<String>) attendeesWithoutAccess);
        args.putSerializable("attendees_names_map", (Serializable) attendeesNamesMap);
        args.putSerializable("attendees_image_url_map", (Serializable) attendeesImageUrlMap);

        insertAvailabilityDetailsAttendeeFragmentList.setArguments(args);

        return insertAvailabilityDetailsAttendeeFragmentList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, the collections keep their empty defaults and the owner email and
        // name stay null.
        if (getArguments() == null) {
            return;
        }

        mCalendarOwnerEmail = getArguments().getString("calendar_owner_email");
        mCalendarOwnerName = getArguments().getString("calendar_owner_name");
        mAttendeesWithAccess = getArguments().getStringArrayList("attendees_with_access");
        mAttendeesWithoutAccess = getArguments().getStringArrayList("attendees_without_access");
        // Cast to HashMap, unlike the image map below, so this entry must be a HashMap when it is
        // read back.
        mAttendeesNameMap = (HashMap<String, String>) getArguments()
                .getSerializable("attendees_names_map");
        mAttendeeImageUrlMap = (Map<String, String>) getArguments()
                .getSerializable("attendees_image_url_map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insert_availability_details_attendees,
                container, false);
        RecyclerView attendeesRecyclerView = (RecyclerView) view.findViewById(
                R.id.insert_availability_attendees_recycler_view);

        view.findViewById(R.id.insert_availability_add_attendee_bottom_sheet_button)
                .setOnClickListener(this);

        attendeesRecyclerView.setLayoutManager(
                new WorkaroundLinearLayoutManager(getContext()));
        // The adapter gets this fragment as its row listener, which routes row taps, removals and
        // owner changes back to the methods below.
        mAdapter = new InsertAvailabilityCalendarAttendeesAccessAdapter(getContext(), this,
                mCalendarOwnerEmail, mCalendarOwnerName, mAttendeesWithAccess, mAttendeesWithoutAccess,
                mAttendeesNameMap, mAttendeeImageUrlMap);
        attendeesRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Removes every item already in the menu, including any added before this call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.insert_availability_add_attendee_bottom_sheet_button:
                if (mListener != null) {
                    mListener.onAddAttendeePressed();
                }
                break;
        }
    }

    /**
     * Null or empty emails are ignored. The row is dropped from the adapter first, and then the
     * parent is told so it can update its own attendee data.
     */
    @Override
    public void onAttendeeItemRemoved(String attendeeEmail) {
        if (TextUtils.isEmpty(attendeeEmail)) {
            return;
        }
        mAdapter.removeAttendeeItem(attendeeEmail);

        if (mListener != null) {
            mListener.onAttendeeRemoved(attendeeEmail);
        }
    }

    @Override
    public void onAttendeeItemClicked(String attendeeEmail, String attendeeName) {
        // Opens the contact screen for the tapped attendee from the hosting activity.
        ContactIQActivity.start(getActivity(), attendeeEmail, attendeeName);
    }

    @Override
    public void onMeetingOwnerChangeClicked() {
        if (mListener != null) {
            mListener.onChangeMeetingOwner();
        }
    }

    /**
     * Only stores the new owner; the adapter that already exists is not told of it.
     */
    @Override
    public void onEventRequestDTOUpdated(EventRequestDTO eventRequestDTO) {
        mCalendarOwnerEmail = eventRequestDTO.getCurrentCalendarOwnerEmail();
        mCalendarOwnerName = eventRequestDTO.getCurrentCalendarOwnerName();
    }

    /**
     * Image URLs go straight to the adapter, so this needs onCreateView to have run first and
     * created mAdapter.
     */
    @Override
    public void onContactImageLoaderFinished(Map<String, String> attendeeImageUrlMap) {
        mAdapter.setAttendeesImageUrlMap(attendeeImageUrlMap);
    }

    /**
     * Replaces the adapter's name map and both access lists in one call; this fragment's own
     * copies taken from the arguments are left unchanged.
     */
    @Override
    public void onAttendeesUpdated(Map<String, String> attendeeNamesData,
                                   List<String> attendeesWithAccessList,
                                   List<String> attendeesWithoutAccessList) {
        mAdapter.setAttendeeItems(attendeeNamesData, attendeesWithAccessList,
                attendeesWithoutAccessList);
    }

    /**
     * Implemented by the parent fragment to receive the actions this list does not handle itself.
     */
    public interface Listener {
        void onAddAttendeePressed();
        void onAttendeeRemoved(String attendeeEmail);
        void onChangeMeetingOwner();
    }
}
