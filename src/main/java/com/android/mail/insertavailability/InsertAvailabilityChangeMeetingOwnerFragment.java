/*
 * Builds the list of people the meeting can be moved to for a picker screen, shows the current
 * meeting owner (and the account owner when flagged) at once, and rebuilds the list when the
 * loader returns calendars for the meeting owner and attendee emails. Arguments from newInstance
 * are read in onCreate, onCreateView sets up the adapter and starts the loader, and onLoadFinished
 * replaces the adapter's entries. A tapped row is passed to the host activity through Listener.
 * Owners are keyed by email without duplicates, and an owner with no name is shown by email.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.data.loader.InsertAvailabilityWriteAccessListLoader;
import com.calvovik.android.data.network.dto.WriteAccessCalDTO;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick whose calendar the meeting is put on: the user's own calendar, or the
 * calendar of an attendee who gave the user write access to it.
 */
public class InsertAvailabilityChangeMeetingOwnerFragment extends Fragment
        implements InsertAvailabilityCalendarOwnerAccessAdapter.OwnerAccessViewHolder.Listener,
        LoaderManager.LoaderCallbacks<List<WriteAccessCalDTO>> {

    /**
     * Identifies the loader in this fragment's LoaderManager, so initLoader reuses a running
     * loader with this ID instead of starting another.
     */
    private static final int WRITE_ACCESS_LOADER_ID = 0;

    private Listener mListener;
    private InsertAvailabilityCalendarOwnerAccessAdapter mAdapter;
    private String mAccountOwnerEmail;
    private String mAccountOwnerName;
    private String mMeetingOwnerEmail;
    private String mMeetingOwnerName;
    private boolean mShouldRenderEmailOwnerName;
    /**
     * Starts as an empty list, not null, so the loader gets an empty list when the attendee
     * argument or the whole bundle is missing.
     */
    private List<String> mAttendeeEmails = Collections.emptyList();

    public interface Listener {
        void onMeetingOwnerChanged(String ownerName, String ownerEmail);
    }

    /**
     * The bundle keys written here must match those read in onCreate. A null attendeeEmails is
     * stored as null, and onCreate then keeps the empty default.
     */
    public static InsertAvailabilityChangeMeetingOwnerFragment newInstance(String accountOwnerEmail,
            String accountOwnerName, String meetingOwnerEmail, String meetingOwnerName,
            boolean shouldRenderEmailOwnerName, ArrayList<String> attendeeEmails) {
        Bundle args = new Bundle(6);
        args.putString("account_owner_email", accountOwnerEmail);
        args.putString("account_owner_name", accountOwnerName);
        args.putString("meeting_owner_email", meetingOwnerEmail);
        args.putString("meeting_owner_name", meetingOwnerName);
        args.putBoolean("should_render_email_owner_name", shouldRenderEmailOwnerName);
        args.putStringArrayList("attendee_emails", attendeeEmails);
        InsertAvailabilityChangeMeetingOwnerFragment fragment =
                new InsertAvailabilityChangeMeetingOwnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the host context is accepted as the listener, so a parent fragment that implements
        // Listener is not enough and attaching throws.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // With no arguments every owner field stays null, so addOwner skips them all and the list
        // starts empty.
        if (args == null) {
            return;
        }
        mAccountOwnerEmail = args.getString("account_owner_email");
        mAccountOwnerName = args.getString("account_owner_name");
        mMeetingOwnerEmail = args.getString("meeting_owner_email");
        mMeetingOwnerName = args.getString("meeting_owner_name");
        mShouldRenderEmailOwnerName = args.getBoolean("should_render_email_owner_name");
        if (args.getStringArrayList("attendee_emails") != null) {
            mAttendeeEmails = args.getStringArrayList("attendee_emails");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insert_availability_change_meeting_owner,
                container, false);
        RecyclerView recyclerView = view.findViewById(
                R.id.insert_availability_meeting_owner_recycler_view);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        // The list is built in the same order as in onLoadFinished, so rows keep their places when
        // loaded calendars are added after them.
        Map<String, String> names = new HashMap<>();
        List<String> owners = new ArrayList<>();
        addOwner(owners, names, mMeetingOwnerEmail, mMeetingOwnerName);
        // The current owner is listed even before the write access list arrives.
        if (mShouldRenderEmailOwnerName) {
            // If the account owner has the same email as the meeting owner, addOwner skips it and
            // only one row appears.
            addOwner(owners, names, mAccountOwnerEmail, mAccountOwnerName);
        }
        // A null account owner email is passed as an empty string.
        mAdapter = new InsertAvailabilityCalendarOwnerAccessAdapter(getContext(), names,
                Collections.<String, String>emptyMap(), owners,
                mAccountOwnerEmail == null ? "" : mAccountOwnerEmail, this, false);
        recyclerView.setAdapter(mAdapter);
        // When the view is recreated and the loader already exists, initLoader delivers its last
        // result to onLoadFinished again instead of reloading.
        LoaderManager.getInstance(this).initLoader(WRITE_ACCESS_LOADER_ID, null, this);
        return view;
    }

    private static void addOwner(List<String> owners, Map<String, String> names, String email,
            String name) {
        // Empty emails and repeated emails are skipped, and the first name added for an email is
        // the one kept. Example: email "a@x" with a null name is listed and shown as "a@x".
        if (TextUtils.isEmpty(email) || owners.contains(email)) {
            return;
        }
        owners.add(email);
        names.put(email, TextUtils.isEmpty(name) ? email : name);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.insert_availability_change_meeting_owner_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows no action items.
        menu.clear();
    }

    @Override
    public void onMeetingOwnerSelected(String calendarOwnerEmail, String calendarOwnerName) {
        if (mListener != null) {
            // The listener takes the name first and the email second, the reverse of this
            // callback's order.
            mListener.onMeetingOwnerChanged(calendarOwnerName, calendarOwnerEmail);
        }
    }

    @NonNull
    @Override
    public Loader<List<WriteAccessCalDTO>> onCreateLoader(int id, Bundle args) {
        return new InsertAvailabilityWriteAccessListLoader(getContext(), mMeetingOwnerEmail,
                mAttendeeEmails);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<WriteAccessCalDTO>> loader,
            List<WriteAccessCalDTO> calendars) {
        // A null result, or a result that arrives before any view exists, leaves the current list
        // as it is.
        if (calendars == null || mAdapter == null) {
            return;
        }
        Map<String, String> names = new HashMap<>();
        List<String> owners = new ArrayList<>();
        addOwner(owners, names, mMeetingOwnerEmail, mMeetingOwnerName);
        if (mShouldRenderEmailOwnerName) {
            addOwner(owners, names, mAccountOwnerEmail, mAccountOwnerName);
        }
        for (WriteAccessCalDTO calendar : calendars) {
            // The first and last names are joined with a space and trimmed. Example: first "Ana"
            // with a null last name gives "Ana " and then "Ana". If both names are null, the name
            // is empty and addOwner shows the calendar ID instead.
            String name = TextUtils.join(" ", new String[] {
                    calendar.getFirstName() == null ? "" : calendar.getFirstName(),
                    calendar.getLastName() == null ? "" : calendar.getLastName()}).trim();
            // The calendar ID is used as the owner email key, so a calendar that matches the
            // meeting or account owner is not added a second time.
            addOwner(owners, names, calendar.getCalendarId(), name);
        }
        mAdapter.updateMeetingOwners(names, owners);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<WriteAccessCalDTO>> loader) {
    }
}
