/*
 * Runs the insert-availability flow: it is started for a result with an event request, attendee
 * lists and a name map, keeps a working event model plus a separate snapshot of the launch state,
 * and returns the edited data with availability HTML to the caller. Fragments read and write the
 * working model through the listener methods here, while InsertAvailabilityActivityController
 * loads fragments and switches the numeric modes tracked in InsertAvailabilityViewMode. Lifecycle
 * callbacks are forwarded to the controller. Back navigation compares the snapshot with the
 * current state before letting the controller consume Back or finishing.
 */
package com.android.mail.insertavailability;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.calendar.CalendarController;
import com.android.common.AddAttendeeFragment;
import com.android.mail.compose.AbstractInsertLocationFragment;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.dto.client.AbstractDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsertAvailabilityActivity extends AppCompatActivity implements
        RIQFragmentHost, RIQFragmentController,
        InsertAvailabilityEventModelListener,
        InsertAvailabilityMeetingDetailsStatePagerFragment.Listener,
        AddAttendeeFragment.Listener,
        InsertAvailabilityChangeMeetingOwnerFragment.Listener,
        InsertAvailabilityFragment.Listener,
        AbstractInsertLocationFragment.Listener {

    /**
     * Created in onCreate and used by every lifecycle callback and fragment action below to load
     * fragments and switch modes.
     */
    private InsertAvailabilityActivityController mController;

    private RIQToolbarController mToolbarController;

    /**
     * Working model that the accessors below read and write; after createEventModel it holds the
     * same list and map objects taken from the launch extras.
     */
    private InsertAvailabilityEventModel mInsertAvailabilityEventModel =
            new InsertAvailabilityEventModel();

    /**
     * Launch-state snapshot, filled in createEventModel with a cloned DTO and copied collections
     * so edits to the working model do not reach it; onBackPressed compares against it.
     */
    private InsertAvailabilityEventModel mOriginalAvailabilityEventModel =
            new InsertAvailabilityEventModel();

    /**
     * Holds the current and previous numeric mode; the attendee pickers read getPreviousMode to
     * decide where a chosen attendee goes and which mode to return to.
     */
    private final InsertAvailabilityViewMode mViewMode = new InsertAvailabilityViewMode();

    /**
     * Packs the request DTO, attendee list, excluded emails and name map under the keys
     * createEventModel reads; the excluded emails travel under the cc_attendees key and come back
     * as invisible attendees. The bundle size of 4 is only an initial capacity.
     */
    public static void startForResult(Activity activity, int requestCode, EventRequestDTO eventRequestDTO,
            ArrayList<String> allAttendees, ArrayList<String> allProhibitedEmails,
            HashMap<String, String> attendeeNamesMap) {
        Intent insertAvailabilityIntent = new Intent(activity, InsertAvailabilityActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putParcelable("event_request_dto", eventRequestDTO);
        bundle.putStringArrayList("all_attendees", allAttendees);
        bundle.putStringArrayList("cc_attendees", allProhibitedEmails);
        bundle.putSerializable("attendees_names_map", attendeeNamesMap);
        insertAvailabilityIntent.putExtras(bundle);
        activity.startActivityForResult(insertAvailabilityIntent, requestCode);
    }

    /**
     * The model is built from the extras before the layout, toolbar and controller exist, and the
     * controller is created before the first fragment is loaded through it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Code depends on intent extras
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            createEventModel(intent.getExtras());
        } else {
            finish();
        }

        setContentView(R.layout.activity_insert_availability);

        initToolbarController();

        mController = new InsertAvailabilityActivityController(this);

        mViewMode.enterInsertAvailabilityMode();
        // Load Fragment
        mController.loadInsertAvailabilityFragment();
    }

    /**
     * Both models are filled only when all four extras are present; if any is missing, both keep
     * their empty state. The snapshot gets copied lists and map while the working model keeps the
     * extras' own objects, and if clone returns null the snapshot falls back to a new
     * EventRequestDTO.
     */
    private void createEventModel(final Bundle intentExtras) {
        mInsertAvailabilityEventModel = new InsertAvailabilityEventModel();

        final EventRequestDTO eventRequestDTO = intentExtras
                .getParcelable("event_request_dto");
        final ArrayList<String> allAttendees = intentExtras
                .getStringArrayList("all_attendees");
        final ArrayList<String> allProhibitedEmails = intentExtras
                .getStringArrayList("cc_attendees");
        final Map<String, String> attendeesNamesMap = (Map<String, String>) intentExtras
                .getSerializable("attendees_names_map");

        if (eventRequestDTO != null && allAttendees != null && allProhibitedEmails != null
                && attendeesNamesMap != null) {
            final EventRequestDTO clonedRequestDTO = eventRequestDTO.clone();
            mOriginalAvailabilityEventModel.setEventRequestDTO(clonedRequestDTO != null ? clonedRequestDTO
                    : new EventRequestDTO());
            mOriginalAvailabilityEventModel.setAllAttendees(new ArrayList<String>(allAttendees));
            mOriginalAvailabilityEventModel.setInvisibleAttendees(new ArrayList<String>(allProhibitedEmails));
            mOriginalAvailabilityEventModel.setAttendeeNamesMap(new HashMap<String, String>(attendeesNamesMap));

            mInsertAvailabilityEventModel.setEventRequestDTO(eventRequestDTO);
            mInsertAvailabilityEventModel.setAllAttendees(allAttendees);
            mInsertAvailabilityEventModel.setInvisibleAttendees(allProhibitedEmails);
            mInsertAvailabilityEventModel.setAttendeeNamesMap(attendeesNamesMap);
        }
    }

    /**
     * Sets up the toolbar with no custom views and shows the Up arrow without icon or logo; Up is
     * sent to onBackPressed by onOptionsItemSelected.
     */
    private void initToolbarController() {

        mToolbarController = new RIQToolbarController(this);
        mToolbarController.customizeToolbarView(null, null);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(null);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true and shows the discard dialog only when the meeting-details pager fragment
     * exists and reports changed temporary edits; otherwise returns false so the caller goes ahead
     * with Back.
     */
    public boolean checkMeetingDetailsTemporaryModelChanged() {
        final InsertAvailabilityMeetingDetailsStatePagerFragment meetingDetailsStatePagerFragment =
                mController.getMeetingDetailsStatePagerFragment();
        if (meetingDetailsStatePagerFragment != null) {
            if (meetingDetailsStatePagerFragment.temporaryEventModelChanged()) {
                showDiscardChangesDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Confirming skips the change checks and goes straight to handleBackPressed; cancelling only
     * closes the dialog and leaves both models as they are.
     */
    private void showDiscardChangesDialog() {
        new AlertDialog.Builder(this, R.style.RIQAppThemedAlertDialogTheme)
                .setTitle(
                        R.string.compose_email_insert_availability_discard_changes_confirm_dialog_title)
                .setMessage(
                        R.string.compose_email_insert_availability_discard_changes_confirm_dialog_body)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        handleBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public InsertAvailabilityViewMode getViewMode() {
        return mViewMode;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The Up arrow takes the same path as the system Back button, including the discard
            // checks.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mToolbarController.onDestroy();
        mController.onDestroy();

        // CalendarController is a singleton per Activity and needs to be manually cleared
        final CalendarController calendarController =
                CalendarController.getInstance(InsertAvailabilityActivity.this);
        calendarController.onDestroy();
        // Removes the instance tied to this activity after its onDestroy, so it is not kept past
        // this activity.
        CalendarController.removeInstance(InsertAvailabilityActivity.this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause and stop reach the controller before super, while start and resume reach it after
        // super, mirroring the order of the activity's own lifecycle.
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mController.onStart();
    }

    @Override
    protected void onStop() {
        mController.onStop();
        super.onStop();
    }

    /**
     * Three cases: if the working state differs from the launch snapshot, the discard dialog is
     * shown; in meeting-details mode, changed temporary edits in the pager fragment also show it;
     * otherwise handleBackPressed runs. isModelEqual receives this activity, which exposes the
     * working model through its getters.
     */
    @Override
    public void onBackPressed() {
        if (!mOriginalAvailabilityEventModel.isModelEqual(this)) {
            showDiscardChangesDialog();
        } else {
            if (mViewMode.isInsertAvailabilityMeetingDetailsMode()) {
                final boolean changesMade = checkMeetingDetailsTemporaryModelChanged();
                if (!changesMade) {
                    handleBackPressed();
                }
            } else {
                handleBackPressed();
            }
        }
    }

    /**
     * The controller gets the first chance to consume Back; the activity finishes only when
     * nothing was consumed and the view mode is insert-availability mode, so Back in any other
     * unconsumed mode does nothing here.
     */
    private void handleBackPressed() {
        final boolean consumedBackPressState = mController.onBackPressed();
        if (consumedBackPressState || !mViewMode.isInsertAvailabilityMode()) {
            return;
        }
        finish();
    }

    /**
     * Both overloads send the title to the support action bar when one exists and fall back to the
     * framework title otherwise.
     */
    @Override
    public void setTitle(final CharSequence title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(final int titleId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            super.setTitle(titleId);
        }
    }

    @Override
    public void showContentFragment(final Fragment newFragment,
            final boolean addToBackStack, final int fragMode) {
        showContentFragment(newFragment, addToBackStack, fragMode, null);
    }

    /**
     * Each fragment replaces the content of main_frame; addToBackStack decides whether the
     * fragment manager can return to the replaced fragment.
     */
    @Override
    public void showContentFragment(final Fragment newFragment,
            final boolean addToBackStack, final int fragMode, final String src) {
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(),
                R.id.main_frame, newFragment, null, addToBackStack, false);
    }

    @Override
    public void launchSalesforceActivity(final Uri uri) {
        SalesforceUtil.launchSalesforceActivity(this, uri);
    }

    @Override
    public void launchContactIQActivity(final String personId, final String pictureKey) {
        ContactIQActivity.start(InsertAvailabilityActivity.this, personId, pictureKey);
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    @Override
    public void updateNavigation() {
    }

    @Override
    public void unlockDrawer(final boolean unlock) {
    }

    /**
     * This and the accessors below delegate to mInsertAvailabilityEventModel, so every caller
     * shares the one working model and never the launch snapshot.
     */
    @Override
    public EventRequestDTO getEventRequestDTO() {
        return mInsertAvailabilityEventModel.getEventRequestDTO();
    }

    public void setEventRequestDTO(final EventRequestDTO eventRequestDTO) {
        mInsertAvailabilityEventModel.setEventRequestDTO(eventRequestDTO);
    }

    @Override
    public List<String> getAllAttendees() {
        return mInsertAvailabilityEventModel.getAllAttendees();
    }

    public void setAllAttendees(final List<String> allAttendees) {
        mInsertAvailabilityEventModel.setAllAttendees(allAttendees);
    }

    @Override
    public void addAttendee(final String attendee) {
        mInsertAvailabilityEventModel.addAttendee(attendee);
    }

    @Override
    public List<String> getAttendeesWithCalendarAccess() {
        return mInsertAvailabilityEventModel.getAttendeesWithCalendarAccess();
    }

    public void setAttendeesWithCalendarAccess(final List<String> attendeesWithCalendarAccess) {
        mInsertAvailabilityEventModel.setAttendeesWithCalendarAccess(attendeesWithCalendarAccess);
    }

    @Override
    public void addAttendeeWithCalendarAccess(final String attendee) {
        mInsertAvailabilityEventModel.addAttendeeWithCalendarAccess(attendee);
    }

    @Override
    public List<String> getAttendeesWithoutCalendarAccess() {
        return mInsertAvailabilityEventModel.getAttendeesWithoutCalendarAccess();
    }

    public void setAttendeesWithoutCalendarAccess(final List<String> attendeesWithoutCalendarAccess) {
        mInsertAvailabilityEventModel
                .setAttendeesWithoutCalendarAccess(attendeesWithoutCalendarAccess);
    }

    @Override
    public void addAttendeeWithoutCalendarAccess(final String attendee) {
        mInsertAvailabilityEventModel.addAttendeeWithoutCalendarAccess(attendee);
    }

    @Override
    public List<String> getDeletedAttendees() {
        return mInsertAvailabilityEventModel.getDeletedAttendees();
    }

    public void setDeletedAttendees(final List<String> deletedAttendees) {
        mInsertAvailabilityEventModel.setDeletedAttendees(deletedAttendees);
    }

    @Override
    public Map<String, String> getAttendeeNamesMap() {
        return mInsertAvailabilityEventModel.getAttendeeNamesMap();
    }

    public void setAttendeeNamesMap(final Map<String, String> attendeesNamesMap) {
        mInsertAvailabilityEventModel.setAttendeeNamesMap(attendeesNamesMap);
    }

    public void putAttendeeName(final String attendeeEmail, final String attendeeName) {
        mInsertAvailabilityEventModel.putAttendeeName(attendeeEmail, attendeeName);
    }

    @Override
    public Map<String, String> getAttendeesImageUrlMap() {
        return mInsertAvailabilityEventModel.getAttendeesImageUrlMap();
    }

    @Override
    public void setAttendeesImageUrlMap(final Map<String, String> attendeeImageUrlMap) {
        mInsertAvailabilityEventModel.setAttendeesImageUrlMap(attendeeImageUrlMap);
    }

    @Override
    public Set<String> getInvisibleAttendees() {
        return mInsertAvailabilityEventModel.getInvisibleAttendees();
    }

    @Override
    public boolean toggleInvisibleAttendee(final String invisibleAttendee) {
        return mInsertAvailabilityEventModel.toggleInvisibleAttendee(invisibleAttendee);
    }

    @Override
    public void onSearchForLocationPressed() {
        mController.loadInsertLocationFragment();
    }

    @Override
    public void onAddAttendeeBottomSheetPressed() {
        mController.loadAddAttendeeFragment();
    }

    /**
     * Opens the owner picker with the current calendar id and name, whether any start times are
     * set and the attendee list; it needs getStartTimes to return a non-null list.
     */
    @Override
    public void onMeetingOwnerChangePressed(final String currentOwnerName, final String currentOwnerEmail) {
        mController
                .loadChangeMeetingOwnerFragment(currentOwnerName,
                        currentOwnerEmail,
                        getEventRequestDTO().getCalendarId(),
                        getEventRequestDTO().getCalendarName(),
                        !getEventRequestDTO().getStartTimes().isEmpty(),
                        getAllAttendees());
    }

    /**
     * Copies the saved temporary model's request, attendee lists, name and image maps and deleted
     * list into the working model, switches to fragmentMode, then strips deleted attendees.
     * Example: attendees [a, b, c] with deleted [b] leave [a, c], and b is also dropped from both
     * access lists and the name-map keys.
     */
    @Override
    public void onTemporaryStateSaved(final InsertAvailabilityEventModel eventModel,
            final int fragmentMode) {
        setEventRequestDTO(eventModel.getEventRequestDTO());
        setAllAttendees(eventModel.getAllAttendees());
        setAttendeesWithCalendarAccess(eventModel.getAttendeesWithCalendarAccess());
        setAttendeesWithoutCalendarAccess(eventModel.getAttendeesWithoutCalendarAccess());
        setAttendeeNamesMap(eventModel.getAttendeeNamesMap());
        setAttendeesImageUrlMap(eventModel.getAttendeesImageUrlMap());
        setDeletedAttendees(eventModel.getDeletedAttendees());
        mController.exitFragmentModeAndEnterNewMode(fragmentMode);

        // removeAll edits the collections returned by the getters in place, so this relies on the
        // model handing back its own mutable lists and map; the deleted list itself is kept.
        if (!getDeletedAttendees().isEmpty()) {
            getAllAttendees().removeAll(getDeletedAttendees());
            getAttendeesWithCalendarAccess().removeAll(getDeletedAttendees());
            getAttendeesWithoutCalendarAccess().removeAll(getDeletedAttendees());
            getAttendeeNamesMap().keySet().removeAll(getDeletedAttendees());
        }
    }

    @Override
    public void onMeetingOwnerChanged(final String ownerName, final String ownerEmail) {
        // If the pager fragment is absent, only the mode switch below happens.
        final InsertAvailabilityMeetingDetailsStatePagerFragment meetingDetailsStatePagerFragment =
                mController.getMeetingDetailsStatePagerFragment();
        if (meetingDetailsStatePagerFragment != null) {
            meetingDetailsStatePagerFragment
                    .changeMeetingOwner(ownerEmail, ownerName);
        }
        // Return to the meeting details mode
        mController.exitFragmentModeAndEnterNewMode(3);
    }

    /**
     * A typed email serves as both address and display name, goes to the fragment of the previous
     * mode, and that mode is then restored.
     */
    @Override
    public void onInviteEmailClicked(final String email) {
        addAttendeeToFragment(email, email, mViewMode.getPreviousMode());
        mController.exitFragmentModeAndEnterNewMode(mViewMode.getPreviousMode());
    }

    /**
     * emailRecordType 0 casts dto to Recipient and 2 casts it to CrmPersonDTO; any other value
     * only restores the previous mode. From mode 3 the person goes to the meeting-details
     * fragment; from mode 2 it is added to the working model as an attendee with calendar access,
     * unless already listed or equal to the current calendar owner's email.
     */
    @Override
    public void onPersonClicked(final AbstractDTO dto, final int emailRecordType) {
        switch (emailRecordType) {
            case 0:
                final Recipient recipient = (Recipient) dto;
                if (mViewMode.getPreviousMode() == 3) {
                    addAttendeeToFragment(recipient.getEmail(), recipient.getPrettyDescription(), mViewMode.getPreviousMode());
                } else if (mViewMode.getPreviousMode() == 2
                        && !getAllAttendees().contains(recipient.getEmail())
                        && !TextUtils.equals(recipient.getEmail(),
                        getEventRequestDTO().getCurrentCalendarOwnerEmail())) {
                    addAttendee(recipient.getEmail());
                    addAttendeeWithCalendarAccess(recipient.getEmail());
                    putAttendeeName(recipient.getEmail(), recipient.getPrettyDescription());
                }
                // Only type 0 recipients are saved as recent emails; CRM persons are not.
                RIQDefaultSharedPreferences.getInstance(this)
                        .addRecentEmail(recipient);
                break;
            case 2:
                final CrmPersonDTO crmPersonDTO = (CrmPersonDTO) dto;
                if (mViewMode.getPreviousMode() == 3) {
                    addAttendeeToFragment(crmPersonDTO.getEmail(), crmPersonDTO.getName(),
                            mViewMode.getPreviousMode());
                } else if (mViewMode.getPreviousMode() == 2
                        && !getAllAttendees().contains(crmPersonDTO.getEmail())
                        && !TextUtils.equals(crmPersonDTO.getEmail(),
                        getEventRequestDTO().getCurrentCalendarOwnerEmail())) {
                    addAttendee(crmPersonDTO.getEmail());
                    addAttendeeWithCalendarAccess(crmPersonDTO.getEmail());
                    putAttendeeName(crmPersonDTO.getEmail(), crmPersonDTO.getName());
                }
                break;
        }
        // Runs for every record type, so the picker always returns to the mode it was opened from.
        mController.exitFragmentModeAndEnterNewMode(mViewMode.getPreviousMode());
    }

    /**
     * Mode 3 passes email and name to the meeting-details pager fragment, mode 2 passes only the
     * email to the insert-availability fragment; other modes and absent fragments do nothing.
     */
    private void addAttendeeToFragment(final String email, final String name, final int viewMode) {
        switch (viewMode) {
            case 3:
                final InsertAvailabilityMeetingDetailsStatePagerFragment meetingDetailsStatePagerFragment =
                        mController.getMeetingDetailsStatePagerFragment();
                if (meetingDetailsStatePagerFragment != null) {
                    meetingDetailsStatePagerFragment.addAttendeeWithEmail(email, name);
                }
                break;
            case 2:
                final InsertAvailabilityFragment insertAvailabilityFragment = mController
                        .getInsertAvailabilityFragment();
                if (insertAvailabilityFragment != null) {
                    insertAvailabilityFragment.addAttendeeWithEmail(email);
                }
                break;
        }
    }

    /**
     * Non-empty HTML ends the flow with RESULT_OK, putting the working request, attendee lists,
     * maps and the HTML in the result extras; null or empty HTML keeps the activity open and shows
     * an error snackbar. The casts need the model to hold ArrayList lists and Serializable maps,
     * or a ClassCastException is thrown.
     */
    @Override
    public void onLoaderFinishedFetchingAvailabilityHtml(final String availabilityHtml) {
        if (!TextUtils.isEmpty(availabilityHtml)) {
            final Intent resultIntent = new Intent();
            final Bundle bundle = new Bundle(8);
            bundle.putParcelable("event_request_dto", getEventRequestDTO());
            bundle.putStringArrayList("all_attendees",
                    (ArrayList<String>) getAllAttendees());
            bundle.putStringArrayList("with_access_attendees",
                    (ArrayList<String>) getAttendeesWithCalendarAccess());
            bundle.putStringArrayList("without_access_attendees",
                    (ArrayList<String>) getAttendeesWithoutCalendarAccess());
            bundle.putStringArrayList("deleted_attendees",
                    (ArrayList<String>) getDeletedAttendees());
            bundle.putSerializable("attendees_names_map",
                    (Serializable) getAttendeeNamesMap());
            bundle.putSerializable("attendees_image_url_map",
                    (Serializable) getAttendeesImageUrlMap());
            bundle.putString("availability_html", availabilityHtml);
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            SnackbarUtil.makeAndShowSimpleSnackbar(this, findViewById(R.id.main_frame),
                    getString(R.string.insert_availability_html_error), R.color.valencia,
                    0);
        }
    }

    @Override
    public void onMeetingDetailsSelected() {
        mController.loadMeetingDetailsStatePagerFragment();
    }

    /**
     * Both this and the bottom-sheet button open the same add-attendee fragment.
     */
    @Override
    public void onAttendeesContainerSelected() {
        mController.loadAddAttendeeFragment();
    }

    /**
     * Leaves the location picker for mode 3 first, then builds the display text and hands it to
     * the meeting-details fragment. A detail that already starts with the name is used alone,
     * otherwise both are joined: name Hall with detail Hall 2 gives Hall 2, and with detail East
     * Wing gives Hall, East Wing.
     */
    @Override
    public void onLocationInserted(final String location, final String locationDetail) {
        mController
                .exitFragmentModeAndEnterNewMode(3);

        // Combine name and address to display: <eventLocationName, eventLocationAddress>
        String selectedLocation = location;
        // A null detail leaves just the location name as the display text.
        if (locationDetail != null) {
            selectedLocation = locationDetail.startsWith(location) ? locationDetail : location + ", " + locationDetail;
        }

        // Update view and temporary model
        final InsertAvailabilityMeetingDetailsStatePagerFragment meetingDetailsStatePagerFragment =
                mController.getMeetingDetailsStatePagerFragment();

        if (meetingDetailsStatePagerFragment != null) {
            meetingDetailsStatePagerFragment.updateMeetingDetailsLocation(selectedLocation);
        }
    }
}
