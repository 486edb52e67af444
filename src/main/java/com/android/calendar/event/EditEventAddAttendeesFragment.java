/*
 * Shows the event's attendees as a list, or an empty-state view when there are none. From here the
 * user can remove an attendee, open a contact screen for one, or open an add-attendee screen.
 * newInstance packs the attendees, the saved attendee keys, the organizer flag and a listener
 * view-model class into the arguments, and onCreate copies them into fields that onCreateView
 * hands to the adapter. onActivityCreated then subscribes to attendee-map updates from the
 * activity-scoped EditEventViewModel, optionally to image URLs, and resolves the removal listener.
 * Each update replaces mAttendeesMap and the adapter contents together, and every change ends by
 * recomputing which of the list or the empty view is shown.
 */
package com.android.calendar.event;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarAddAttendeeFragment;
import com.android.calendar.CalendarEventModel.Attendee;
import com.android.calendar.viewmodel.EditEventViewModel;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * T must be both a ViewModel and the removal listener, so the class stored in the arguments can be
 * fetched through ViewModelProviders and cast to EditEventAddAttendeesListener in
 * onActivityCreated.
 */
public class EditEventAddAttendeesFragment<T extends ViewModel & EditEventAddAttendeesFragment.EditEventAddAttendeesListener> extends Fragment
        implements View.OnClickListener, EditEventAddAttendeesAdapter.AttendeesViewHolder.Listener {

    /**
     * Insertion-ordered, so the adapter and the image lookup list see attendees in the order they
     * were added; its keys are the strings sent to the image view model.
     */
    private Map<String, Attendee> mAttendeesMap = new LinkedHashMap<>();
    private EditEventAddAttendeesListener mEditEventAddAttendeeListener;
    /**
     * Keys of attendees already saved on the event, copied from the arguments and only passed on
     * to the adapter.
     */
    private Set<String> mSavedAttendees = new HashSet<>();
    private EditEventAddAttendeesAdapter mAdapter;
    private boolean mIsOrganizer;
    private RecyclerView mRecyclerView;
    private RIQFragmentHost mRIQFragmentHost;
    private ContactIQImageUrlViewModel mContactIQImageUrlViewModel;
    private View mEmptyStateContainer;

    public static <T extends ViewModel & EditEventAddAttendeesListener> EditEventAddAttendeesFragment newInstance(Class<T> clazz, HashMap<String, Attendee> attendeesMap,
                                                                                                                  HashSet<String> savedAttendees, boolean isOrganizer) {
        EditEventAddAttendeesFragment fragment = new EditEventAddAttendeesFragment();
        // The 2 is only an initial capacity; the bundle grows to hold all four entries.
        Bundle bundle = new Bundle(2);
        // The parameters are the concrete HashMap and HashSet types because those are
        // Serializable, which lets onCreate cast them back after a round trip through the
        // arguments.
        bundle.putSerializable("attendees_map", attendeesMap);
        bundle.putSerializable("class", clazz);
        bundle.putSerializable("savedAttendees", savedAttendees);
        bundle.putBoolean("isOrganizer", isOrganizer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RIQFragmentHost because onResume uses it to set the toolbar
        // title; any other context fails here with the context named in the message.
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
        if (bundle != null) {
            HashMap<String, Attendee> map = (HashMap<String, Attendee>) bundle.getSerializable("attendees_map");
            // A missing or empty map leaves mAttendeesMap empty, so onCreateView starts with the
            // empty-state view.
            if (map != null && !map.isEmpty()) {
                mAttendeesMap.putAll(map);
            }
            // A missing key reads as false.
            mIsOrganizer = bundle.getBoolean("isOrganizer");
            HashSet<String> savedAttendeeSet = (HashSet<String>) bundle.getSerializable("savedAttendees");
            if (savedAttendeeSet != null && !savedAttendeeSet.isEmpty()) {
                mSavedAttendees.addAll(savedAttendeeSet);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_event_attendees, container, false);
        mRecyclerView = rootView.findViewById(R.id.edit_event_attendees_recycler_view);
        mEmptyStateContainer = rootView.findViewById(R.id.edit_event_attendees_fragment_empty_state_container);
        rootView.findViewById(R.id.edit_event_add_attendee_bottom_sheet_button).setOnClickListener(this);
        mRecyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        // This depends on the fields filled in onCreate, which the fragment lifecycle always runs
        // before onCreateView.
        mAdapter = new EditEventAddAttendeesAdapter(getContext(), this, mAttendeesMap, mSavedAttendees, mIsOrganizer);
        mRecyclerView.setAdapter(mAdapter);
        // Sets the initial visibility so that exactly one of the list and the empty view is
        // showing.
        updateEmptyStateVisibility(!mAttendeesMap.isEmpty());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image lookup is set up only when this preferences flag is on; otherwise
        // mContactIQImageUrlViewModel stays null and the update observer skips the image refresh.
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            // Scoped to this fragment, unlike the two activity-scoped view models below.
            mContactIQImageUrlViewModel = ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
            mContactIQImageUrlViewModel.init(new ArrayList<>(mAttendeesMap.keySet()));
            mContactIQImageUrlViewModel.getContactIQImages().observe(this, mContactIQImageUrlObserver);
        }
        // Activity scope, and the same class is handed to CalendarAddAttendeeFragment in onClick.
        EditEventViewModel editEventViewModel = ViewModelProviders.of(getActivity()).get(EditEventViewModel.class);
        editEventViewModel.getUpdatedAttendeeInfo().observe(this, mUpdatedEventInfoObserver);
        Bundle bundle = getArguments();
        // Missing arguments or a missing "class" entry is fatal. A stored null class only leaves
        // the listener null, and then onAttendeeItemRemoved ignores removals.
        if (bundle == null || !bundle.containsKey("class")) {
            throw new RuntimeException("Unable to set listener, View Model should implement the interface");
        } else {
            Class clazz = (Class<T>) bundle.getSerializable("class");
            if (clazz != null) {
                this.mEditEventAddAttendeeListener = (EditEventAddAttendeesListener) ViewModelProviders.of(getActivity()).get(clazz);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is reapplied each time this screen becomes active
        // again.
        mRIQFragmentHost.getToolbarController().setTitle((getString(R.string.add_attendee_label)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_event_add_attendee_bottom_sheet_button) {
            CalendarAddAttendeeFragment fragment = CalendarAddAttendeeFragment.newInstance(EditEventViewModel.class);
            // Swaps this screen in main_frame for the add-attendee screen, using slide-up and
            // slide-down animations.
            SupportFragmentUtil.replaceFragment(getActivity().getSupportFragmentManager(), R.id.main_frame, fragment, null, true,
                    true, R.anim.animation_slide_up, R.anim.animation_slide_down);
        }
    }

    @Override
    public void onAttendeeItemRemoved(String attendeeMail) {
        // A null or empty key, or a listener that is not resolved yet, removes nothing.
        if (!TextUtils.isEmpty(attendeeMail) && this.mEditEventAddAttendeeListener != null) {
            this.mAdapter.removeAttendeeItem(attendeeMail);
            this.mEditEventAddAttendeeListener.onAttendeeRemoved(attendeeMail);
        }
        // Runs even when the removal was skipped.
        updateEmptyStateVisibility(!mAttendeesMap.isEmpty());
    }

    @Override
    public void onAttendeeItemClicked(String attendeeMail, String attendeeName) {
        ContactIQActivity.start(getActivity(), attendeeMail, attendeeName);
    }

    /**
     * Each update from EditEventViewModel replaces the adapter items and mAttendeesMap with the
     * new map. A null value is ignored.
     */
    private Observer<LinkedHashMap<String, Attendee>> mUpdatedEventInfoObserver = new Observer<LinkedHashMap<String, Attendee>>() {
        @Override
        public void onChanged(@Nullable LinkedHashMap<String, Attendee> attendeeMap) {
            if (attendeeMap != null) {
                // Images are reloaded only when the new map is not smaller than the current one.
                // For example, going from 3 to 4 attendees reloads with 4 keys, while going from 3
                // to 2 keeps the URLs already loaded.
                if (mContactIQImageUrlViewModel != null && attendeeMap.size() >= mAttendeesMap.size()) {
                    mContactIQImageUrlViewModel.init(new ArrayList<>(attendeeMap.keySet()));
                }
                mAdapter.setAttendeeItems(attendeeMap);
                mAttendeesMap.clear();
                mAttendeesMap.putAll(attendeeMap);
                updateEmptyStateVisibility(!mAttendeesMap.isEmpty());
            }
        }
    };

    /**
     * Passes each non-null map of image URLs to the adapter; a null value leaves the previous URLs
     * in place.
     */
    private final Observer<Map<String, String>> mContactIQImageUrlObserver = new Observer<Map<String, String>>() {
        @Override
        public void onChanged(@Nullable Map<String, String> imgUrlMap) {
            if (imgUrlMap != null) {
                mAdapter.setAttendeesImageUrlMap(imgUrlMap);
            }
        }
    };

    /**
     * The two views are always opposite: the list shows when it has items, and the empty-state
     * container shows otherwise.
     */
    private void updateEmptyStateVisibility(boolean listHasItems) {
        mEmptyStateContainer.setVisibility(!listHasItems ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(listHasItems ? View.VISIBLE : View.GONE);
    }
    /**
     * Implemented by the view model whose class is passed to newInstance. It is called after the
     * adapter has dropped the row.
     */
    public interface EditEventAddAttendeesListener {
        void onAttendeeRemoved(String attendeeMail);
    }
}
