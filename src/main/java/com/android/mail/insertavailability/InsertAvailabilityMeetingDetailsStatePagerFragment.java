/*
 * Holds an editable copy of an availability meeting request in a two-page tabbed pager, with basic
 * details on page 0 and attendees on page 1, and hands that copy back to the hosting activity when
 * saved. The copy, mTemporaryEventModel, is filled from the activity's Listener in onCreate and
 * then changed by callbacks from the child pages and by the activity's calls into the
 * package-private methods. After each change, mPagerAdapter.notifyDataSetChanged() runs
 * getItemPosition, which pushes the current model into both pages. Adding an attendee or changing
 * the owner restarts a loader that checks calendar access, and onLoadFinished sorts the attendees
 * into with-access and without-access sets. Contact images come from a view model whose observer
 * stores the URL map and refreshes the pages.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.InsertAvailabilityInternalEventsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.ui.FixedViewPager;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Meeting Details Fragment which has a view pager exposing the basic details and the attendees of
 * the meeting.
 */
public class InsertAvailabilityMeetingDetailsStatePagerFragment extends Fragment
        implements InsertAvailabilityDetailsFragment.Listener, LoaderManager.LoaderCallbacks,
        InsertAvailabilityDetailsAttendeesFragment.Listener,
        TabLayout.OnTabSelectedListener {

    /**
     * The one loader this fragment runs; onCreateLoader throws for any other id.
     */
    private static final int USERS_TESTER_LOADER_ID = 0;
    private static final String LOADER_EMAIL_LIST_KEY = "email_list";
    /**
     * 24 h × 60 min × 60 s × 1000 ms; onCreateLoader uses it as the width of the window checked
     * from the current time.
     */
    private static final long MILLISECONDS_IN_ONE_DAY = 86400000L;

    private Listener mListener;
    private FixedViewPager mViewPager;
    private MeetingDetailsPagerAdapter mPagerAdapter;
    /**
     * Working copy of the meeting; only saveMeetingDetails hands it to the activity, and
     * temporaryEventModelChanged compares it with the activity's state.
     */
    private InsertAvailabilityEventModel mTemporaryEventModel =
            new InsertAvailabilityEventModel();
    /**
     * The pending attendee set by addAttendeeWithEmail and read by onLoadFinished, which always
     * clears both fields afterwards.
     */
    private String mNewlyAddedAttendeeEmail;
    private String mNewlyAddedAttendeeName;
    /**
     * Stays null until onPrepareOptionsMenu, so updateSaveAvailabilityMenuItemView does nothing
     * before the menu exists.
     */
    private MenuItem mSaveMeetingDetailsMenuItem;

    /**
     * The observer of the ContactIQImageUrlMap.
     */
    private final Observer<Map<String, String>> mContactIQImageUrlObserver =
            new Observer<Map<String, String>>() {
                @Override
                public void onChanged(@Nullable Map<String, String> contactIQImageUrlMap) {
                    // Update the attendee contact images.
                    if (contactIQImageUrlMap != null) {
                        // Storing the map is not enough on its own; the notify call makes
                        // getItemPosition pass the new URLs to both pages.
                        mTemporaryEventModel.setAttendeesImageUrlMap(contactIQImageUrlMap);
                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
            };

    public InsertAvailabilityMeetingDetailsStatePagerFragment() {
    }

    public static InsertAvailabilityMeetingDetailsStatePagerFragment newInstance() {
        return new InsertAvailabilityMeetingDetailsStatePagerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the context only on the first attach and is kept on later
        // attaches.
        if (mListener == null) {
            if (!(context instanceof Listener)) {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
            mListener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu needs to be called so that the menu items load properly
        setHasOptionsMenu(true);

        // The activity's request is cloned, so edits here change only the working copy until it is
        // saved.
        EventRequestDTO eventRequestDTO = mListener.getEventRequestDTO().clone();
        if (eventRequestDTO != null) {
            mTemporaryEventModel.setEventRequestDTO(eventRequestDTO);
        }
        mTemporaryEventModel.setAllAttendees(mListener.getAllAttendees());
        mTemporaryEventModel.setAttendeesWithCalendarAccess(mListener
                .getAttendeesWithCalendarAccess());
        mTemporaryEventModel.setAttendeesWithoutCalendarAccess(mListener
                .getAttendeesWithoutCalendarAccess());
        mTemporaryEventModel.setAttendeeNamesMap(mListener.getAttendeeNamesMap());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_state_pager_meeting_details,
                container, false);

        final TabLayout tabLayout = root.findViewById(R.id.meeting_details_tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(R.layout.meeting_details_tab_header)
                .setText(R.string.insert_availability_basic_details_label));

        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(R.layout.meeting_details_tab_header)
                .setText(R.string.event_info_attendees_label));

        mViewPager = root.findViewById(R.id.meeting_details_viewpager);
        mViewPager.setSwipeEnabled(true);
        mPagerAdapter = new MeetingDetailsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // This listener drives page-to-tab sync, and onTabSelected below drives tab-to-page sync,
        // so swiping and tapping stay in step.
        mViewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(this);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.insert_availability, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mSaveMeetingDetailsMenuItem = menu.findItem(R.id.action_save_availability);
        updateSaveAvailabilityMenuItemView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save_availability) {
            TrackingClient.logClick("action_save_meeting_details",
                    "InsertAvailabilityMeetingDetailsStatePagerFragment");
            saveMeetingDetails();
            return true;
        }

        // Returning false lets other handlers process any other menu item.
        return false;
    }

    private void saveMeetingDetails() {
        // Gives the whole working model to the activity along with the state code 2.
        mListener.onTemporaryStateSaved(mTemporaryEventModel, 2);
    }

    private void updateSaveAvailabilityMenuItemView() {
        if (mSaveMeetingDetailsMenuItem != null) {
            // The save button is enabled when the event has a title
            boolean enabled = !TextUtils.isEmpty(mTemporaryEventModel.getEventRequestDTO().
                    getEventTitle());
            mSaveMeetingDetailsMenuItem.setEnabled(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(
                R.string.insert_availability_meeting_details_label));
        // Runs on each resume, so images are requested again for the attendee list at that point.
        loadContactIQImages(mTemporaryEventModel.getAllAttendees());
        updateSaveAvailabilityMenuItemView();
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        if (v != null) {
            KeyboardUtil.dismissKeyboard(getContext(), getView());
        }
        // Destroying the loader here keeps onLoadFinished from running with a pager whose view is
        // gone.
        LoaderManager.getInstance(this).destroyLoader(USERS_TESTER_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void onSearchForLocation() {
        mListener.onSearchForLocationPressed();
    }

    @Override
    public void onMeetingDetailsChanged(EventRequestDTO eventRequestDTO) {
        // update the eventRequestDTO in temporary state
        mTemporaryEventModel.setEventRequestDTO(eventRequestDTO);
        updateSaveAvailabilityMenuItemView();
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // The only caller is restartLoader, which always passes a bundle holding
        // LOADER_EMAIL_LIST_KEY.
        switch (i) {
            case USERS_TESTER_LOADER_ID:
                ArrayList<String> emailList = bundle.getStringArrayList(LOADER_EMAIL_LIST_KEY);
                long currentTimeMillis = System.currentTimeMillis();
                // Checks the listed emails against the current calendar from now until now + 86
                // 400 000 ms, in the device's default time zone.
                return new InsertAvailabilityInternalEventsLoader(getContext(),
                        mTemporaryEventModel.getEventRequestDTO().getCalendarId(),
                        currentTimeMillis,
                        currentTimeMillis + MILLISECONDS_IN_ONE_DAY, emailList,
                        TimeZone.getDefault().getID());
            default:
                throw new IllegalArgumentException("unknown loader id " + i);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The unchecked cast assumes the loader delivers a Resource whose data maps email to
        // Boolean.
        if (loader.getId() == USERS_TESTER_LOADER_ID) {
            Resource<Map<String, Boolean>> attendeeAccessResult =
                    (Resource<Map<String, Boolean>>) o;
            Map<String, Boolean> attendeeAccessResultMap = attendeeAccessResult.getData();

            if (attendeeAccessResultMap != null && !TextUtils.isEmpty(mNewlyAddedAttendeeEmail)
                    && !TextUtils.isEmpty(mNewlyAddedAttendeeName)) {
                mTemporaryEventModel.addAttendee(mNewlyAddedAttendeeEmail);
                mTemporaryEventModel.putAttendeeName(mNewlyAddedAttendeeEmail,
                        mNewlyAddedAttendeeName);
                if (attendeeAccessResultMap.containsKey(mNewlyAddedAttendeeEmail)) {
                    mTemporaryEventModel.addAttendeeWithCalendarAccess(mNewlyAddedAttendeeEmail);
                } else {
                    mTemporaryEventModel.addAttendeeWithoutCalendarAccess(mNewlyAddedAttendeeEmail);
                }
            } else if (!TextUtils.isEmpty(mNewlyAddedAttendeeEmail) && !TextUtils.isEmpty(
                    mNewlyAddedAttendeeName)) {
                // Without a result the new attendee is treated as having no calendar access
                mTemporaryEventModel.addAttendee(mNewlyAddedAttendeeEmail);
                mTemporaryEventModel.addAttendeeWithoutCalendarAccess(mNewlyAddedAttendeeEmail);
                mTemporaryEventModel.putAttendeeName(mNewlyAddedAttendeeEmail,
                        mNewlyAddedAttendeeName);
            } else {
                // Branch 3 covers a reload with no pending attendee, for example after
                // changeMeetingOwner. A null result becomes an empty map, so every attendee is
                // reclassified as without access.
                Map<String, Boolean> resultMap = new HashMap<>();
                if (attendeeAccessResultMap != null) {
                    resultMap = attendeeAccessResultMap;
                }
                parseAttendeeAccessResultMap(resultMap.keySet());
            }

            // Clearing the pending fields makes the next load fall into branch 3 unless
            // addAttendeeWithEmail sets them again.
            mNewlyAddedAttendeeEmail = null;
            mNewlyAddedAttendeeName = null;

            mPagerAdapter.notifyDataSetChanged();
            // The attendee list may have grown, so images are requested again for all attendees.
            loadContactIQImages(mTemporaryEventModel.getAllAttendees());
        }
    }

    /**
     * Load contact IQ images for salesforce organization users.
     *
     * @param emails emails of attendees
     */
    private void loadContactIQImages(List<String> emails) {
        // Images are fetched only for Salesforce organizations; otherwise the URL map is left
        // unchanged.
        RIQDefaultSharedPreferences sharedPreferences = RIQDefaultSharedPreferences.
                getInstance(getContext());
        if (sharedPreferences.isSalesforceOrganization()) {
            ContactIQImageUrlViewModel contactIQImageUrlViewModel =
                    ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
            contactIQImageUrlViewModel.init(emails);
            // Observing with the fragment as owner ties updates to its lifecycle; each update goes
            // through mContactIQImageUrlObserver.
            contactIQImageUrlViewModel.getContactIQImages().observe(this,
                    mContactIQImageUrlObserver);
        }
    }

    /**
     * Both access sets are rebuilt from scratch from the keys of the attendee-names map. A name
     * key found in the given set goes to with-access and all others go to without-access; for
     * example, names {a, b} and set {a} give with-access {a} and without-access {b}.
     */
    private void parseAttendeeAccessResultMap(Set<String> attendeesEmailsWithAccess) {
        mTemporaryEventModel.getAttendeesWithCalendarAccess().clear();
        mTemporaryEventModel.getAttendeesWithoutCalendarAccess().clear();
        for (String attendeeEmail : mTemporaryEventModel.getAttendeeNamesMap().keySet()) {
            if (attendeesEmailsWithAccess.contains(attendeeEmail)) {
                mTemporaryEventModel.addAttendeeWithCalendarAccess(attendeeEmail);
            } else {
                mTemporaryEventModel.addAttendeeWithoutCalendarAccess(attendeeEmail);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //empty because it is not required.
    }

    /**
     * Called by the activity after a location search; the notify call pushes the new DTO into the
     * details page.
     */
    void updateMeetingDetailsLocation(@Nullable String location) {
        mTemporaryEventModel.getEventRequestDTO().setLocation(location);
        mPagerAdapter.notifyDataSetChanged();
        updateSaveAvailabilityMenuItemView();
    }

    /**
     * True when the working copy differs from the state the activity holds, as judged by
     * isModelEqual.
     */
    boolean temporaryEventModelChanged() {
        return !(mTemporaryEventModel.isModelEqual(mListener));
    }

    void addAttendeeWithEmail(String attendeeEmail, String attendeeName) {
        // Skips emails already listed and the current owner's own email, so no duplicate and no
        // self-invite is added.
        if (mTemporaryEventModel.getAllAttendees().contains(attendeeEmail) || TextUtils
                .equals(mTemporaryEventModel.getEventRequestDTO().getCurrentCalendarOwnerEmail(),
                        attendeeEmail)) {
            // Attendee is already present
            // Or the attendee is the same as the sender trying to book a meeting with themselves
            return;
        }
        mNewlyAddedAttendeeEmail = attendeeEmail;
        mNewlyAddedAttendeeName = attendeeName;
        // Only the new email is checked. The attendee is added to the model later, in
        // onLoadFinished, and not here.
        ArrayList<String> list = new ArrayList<>();
        list.add(attendeeEmail);
        Bundle bundle = new Bundle(1);
        bundle.putStringArrayList(LOADER_EMAIL_LIST_KEY, list);
        LoaderManager.getInstance(this).restartLoader(USERS_TESTER_LOADER_ID, bundle,
                this);
    }

    void changeMeetingOwner(String currentCalendarOwnerEmail,
            String currentCalendarOwnerName) {
        // Clear the start time picked so far.
        mTemporaryEventModel.getEventRequestDTO().getStartTimes().clear();
        // The new owner is removed from every attendee collection so they are not listed as their
        // own attendee.
        if (mTemporaryEventModel.getAllAttendees().contains(currentCalendarOwnerEmail)) {
            mTemporaryEventModel.removeAttendee(currentCalendarOwnerEmail);
            mTemporaryEventModel.removeAttendeeName(currentCalendarOwnerEmail);
            mTemporaryEventModel.removeAttendeeWithCalendarAccess(currentCalendarOwnerEmail);
            mTemporaryEventModel.removeAttendeeWithoutCalendarAccess(currentCalendarOwnerEmail);
        }
        mTemporaryEventModel.getEventRequestDTO().setCurrentCalendarOwnerEmail(
                currentCalendarOwnerEmail);
        mTemporaryEventModel.getEventRequestDTO().setCurrentCalendarOwnerName(
                currentCalendarOwnerName);
        mPagerAdapter.notifyDataSetChanged();
        // Every remaining attendee is checked again against the new owner's calendar. With the
        // pending fields cleared, onLoadFinished reclassifies the whole list.
        ArrayList<String> updatedAttendees = (ArrayList<String>)
                mTemporaryEventModel.getAllAttendees();
        Bundle bundle = new Bundle(1);
        bundle.putStringArrayList(LOADER_EMAIL_LIST_KEY, updatedAttendees);
        LoaderManager.getInstance(this).restartLoader(USERS_TESTER_LOADER_ID, bundle,
                this);
    }

    @Override
    public void onAttendeeRemoved(String removedAttendeeEmail) {
        // Removes the email from all six per-attendee collections so that no access set, name or
        // image refers to it.
        mTemporaryEventModel.removeAttendee(removedAttendeeEmail);
        mTemporaryEventModel.removeAttendeeWithCalendarAccess(removedAttendeeEmail);
        mTemporaryEventModel.removeAttendeeWithoutCalendarAccess(removedAttendeeEmail);
        mTemporaryEventModel.removeAttendeeName(removedAttendeeEmail);
        mTemporaryEventModel.removeDeletedAttendee(removedAttendeeEmail);
        mTemporaryEventModel.removeAttendeeImageUrl(removedAttendeeEmail);
    }

    @Override
    public void onAddAttendeePressed() {
        mListener.onAddAttendeeBottomSheetPressed();
    }

    @Override
    public void onChangeMeetingOwner() {
        mListener.onMeetingOwnerChangePressed(
                mTemporaryEventModel.getEventRequestDTO().getCurrentCalendarOwnerEmail(),
                mTemporaryEventModel.getEventRequestDTO().getCurrentCalendarOwnerName());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Hides the keyboard, which may be open on the details page, then shows the page matching
        // the tab.
        KeyboardUtil.dismissKeyboard(getContext(), getView());
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Do nothing
    }

    /**
     * Combine the basic details and the attendees of the meeting into one pager.
     */
    private class MeetingDetailsPagerAdapter extends FragmentStatePagerAdapter {
        private InsertAvailabilityDetailsFragment mDetailsFragment;
        private InsertAvailabilityDetailsAttendeesFragment mAttendeesFragment;

        MeetingDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Run by notifyDataSetChanged for each live page; each page that implements the
            // updatable listener gets the current DTO, attendee sets and image map.
            if (object instanceof InsertAvailabilityDetailsUpdateableFragmentListener) {
                InsertAvailabilityDetailsUpdateableFragmentListener listener =
                        (InsertAvailabilityDetailsUpdateableFragmentListener) object;
                listener.onEventRequestDTOUpdated(mTemporaryEventModel.getEventRequestDTO());
                listener.onAttendeesUpdated(mTemporaryEventModel.getAttendeeNamesMap(),
                        mTemporaryEventModel.getAttendeesWithCalendarAccess(),
                        mTemporaryEventModel.getAttendeesWithoutCalendarAccess());
                listener.onContactImageLoaderFinished(
                        mTemporaryEventModel.getAttendeesImageUrlMap());
            }
            // The inherited result keeps each page in place, so pages are updated as they stand
            // rather than rebuilt.
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Each page is built once from the model at that time and cached; later
                    // changes reach it only through getItemPosition.
                    if (mDetailsFragment == null) {
                        mDetailsFragment = InsertAvailabilityDetailsFragment
                                .newInstance(mTemporaryEventModel.getEventRequestDTO());
                    }
                    fragment = mDetailsFragment;
                    break;
                case 1:
                    if (mAttendeesFragment == null) {
                        mAttendeesFragment = InsertAvailabilityDetailsAttendeesFragment
                                .newInstance(mTemporaryEventModel.getEventRequestDTO()
                                .getCurrentCalendarOwnerEmail(), mTemporaryEventModel
                                .getEventRequestDTO().getCurrentCalendarOwnerName(),
                                mTemporaryEventModel.getAttendeesWithCalendarAccess(),
                                mTemporaryEventModel.getAttendeesWithoutCalendarAccess(),
                                mTemporaryEventModel.getAttendeeNamesMap(),
                                mTemporaryEventModel.getAttendeesImageUrlMap());
                    }
                    fragment = mAttendeesFragment;
                    break;
            }
            // Positions other than 0 and 1 yield null, but getCount limits the pager to these two.
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Listens to {@link InsertAvailabilityMeetingDetailsStatePagerFragment} for actions.
     */
    public interface Listener extends InsertAvailabilityEventModelListener {

        /**
         * Receives the working model and an integer state code when the user saves.
         */
        void onTemporaryStateSaved(InsertAvailabilityEventModel model, int eventState);

        void onSearchForLocationPressed();

        void onAddAttendeeBottomSheetPressed();

        void onMeetingOwnerChangePressed(String currentCalendarOwnerEmail,
                String currentCalendarOwnerName);
    }
}
