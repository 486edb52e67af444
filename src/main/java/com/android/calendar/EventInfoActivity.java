/*
 * Shows one calendar event. onCreate reads the event id and optional begin/end times from a VIEW
 * intent's extras and URI, hands them to a CalendarEventViewModel scoped to this activity, and
 * places EventInfoFragment in the main frame. Edit requests then arrive as
 * CalendarFieldUpdateRequestDTO values on the view model's update stream. The observer routes each
 * one to a bottom sheet that asks which occurrences to change, to the location picker, or to the
 * email-attendees screen. The picker and location callbacks write the chosen scope and value back
 * through the view model. Calendar read and write permissions are checked on every resume, and a
 * denial closes the activity.
 */
package com.android.calendar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.event.CalendarRecurringEventSelectorListener;
import com.android.calendar.event.EmailAttendeesFragment;
import com.android.calendar.event.EventInfoFragment;
import com.android.calendar.event.EventViewUtils;
import com.android.calendar.event.model.CalendarFieldUpdateRequestDTO;
import com.android.calendar.event.model.RequestedEventInfo;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.viewmodel.CalendarEventViewModel;
import com.android.mail.compose.AbstractInsertLocationFragment;
import com.android.mail.compose.InsertLocationFragment;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the details of an event.
 */
public class EventInfoActivity extends AppCompatActivity implements RIQFragmentHost, RIQFragmentController, AbstractInsertLocationFragment.Listener, CalendarRecurringEventSelectorListener {
    private static final String TAG = "EventInfoActivity";

    private FragmentManager mFragmentManager;
    private RIQToolbarController mToolbarController;
    private EventInfoFragment mEventInfoFragment;

    /**
     * -1 means no id was found in the intent; onCreate reports the event as not found while it
     * keeps this value.
     */
    private long mEventId = -1;
    private CalendarEventViewModel mCalendarEventViewModel;

    /**
     * Dispatches on fieldType. Type 1 always asks for the occurrence scope first. Type 2 is the
     * location field, the same type onLocationInserted writes. It opens the location picker
     * directly when eventSelection is already 1, and otherwise asks for the scope first. Type 3
     * opens the email screen, but only when an attendee list is present. Null values and all other
     * types are ignored.
     */
    private Observer<CalendarFieldUpdateRequestDTO> mUpdateRequestObserver = new Observer<CalendarFieldUpdateRequestDTO>() {
        @Override
        public void onChanged(CalendarFieldUpdateRequestDTO calendarFieldUpdateRequest) {
            if (calendarFieldUpdateRequest != null) {
                switch (calendarFieldUpdateRequest.fieldType) {
                    case 1:
                        showRecurrenceDialogPicker(calendarFieldUpdateRequest);
                        break;
                    case 2:
                        if (calendarFieldUpdateRequest.eventSelection == 1) {
                            showInsertLocationFragment();
                        } else {
                            showRecurrenceDialogPicker(calendarFieldUpdateRequest);
                        }
                        break;
                    case 3:
                        if (calendarFieldUpdateRequest.attendeeList != null) {
                            showEmailAttendeesFragment(calendarFieldUpdateRequest.attendeeList);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long startMillis = 0;
        long endMillis = 0;
        SalesforceRecordInfo primaryRecord = null;
        Intent intent = getIntent();
        // Only VIEW intents are read; any other action, or a null intent, leaves the id at -1.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The extras supply default times, and times found in the URI path below override
            // them.
            startMillis = intent.getLongExtra("beginTime", 0);
            endMillis = intent.getLongExtra("endTime", 0);
            primaryRecord = intent.getParcelableExtra("primary_record");

            if (intent.getBooleanExtra("TRACK_CALENDAR_WIDGET", false)) {
                TrackingClient.logClick("calendar_widget_row", "Calendar Widget");
            }

            Uri data = intent.getData();
            if (data != null) {
                try {
                    List<String> path = data.getPathSegments();
                    int size = path.size();
                    // Worked example: segments [x, 42, EventTime, 1000, 2000] give id 42, start
                    // 1000 and end 2000. With only three or four segments the id is set and the
                    // extras' times are kept. Any other shape takes the id from the last segment.
                    if (size > 2 && TextUtils.equals("EventTime", path.get(2))) {
                        mEventId = Long.parseLong(path.get(1));
                        if (size > 4) {
                            startMillis = Long.parseLong(path.get(3));
                            endMillis = Long.parseLong(path.get(4));
                        }
                    } else {
                        mEventId = Long.parseLong(data.getLastPathSegment());
                    }
                } catch (NumberFormatException e) {
                    if (startMillis == 0 || endMillis == 0) {
                        startMillis = endMillis = 0;
                    }
                }
            }
        }

        // Without an id the user sees a toast and the activity is asked to finish. The rest of
        // onCreate still runs afterwards, because finish does not return early.
        if (mEventId == -1) {
            Log.w(TAG, "No event id");
            Toast.makeText(this, R.string.event_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }

        setContentView(R.layout.event_info_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The two flags are separate bits, so adding them equals OR-ing them: an Up arrow plus
            // the home icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP + ActionBar.DISPLAY_SHOW_HOME);
        }

        mToolbarController = new RIQToolbarController(this);

        mFragmentManager = getSupportFragmentManager();

        // Fragments that fetch this ViewModel class with this activity as scope share the same
        // requested-event info and update stream.
        mCalendarEventViewModel = ViewModelProviders.of(this).get(CalendarEventViewModel.class);

        RequestedEventInfo requestedEventInfo = new RequestedEventInfo(mEventId, startMillis, endMillis, primaryRecord);
        mCalendarEventViewModel.setRequestedEventInfo(requestedEventInfo);

        // With this activity as lifecycle owner, update requests are delivered only while it is at
        // least started.
        mCalendarEventViewModel.getUpdateEventRequest().observe(this, mUpdateRequestObserver);

        if (mEventInfoFragment == null) {
            mEventInfoFragment = EventInfoFragment.newInstance();
            replaceFragment(mEventInfoFragment, "event_info_fragment");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    finish();
                } else {
                    mFragmentManager.popBackStack();
                }
                break;
            case 4:
                if (data != null && data.getBooleanExtra("didSend", false)) {
                    mFragmentManager.popBackStack();
                }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent; the event already shown is not re-parsed or reloaded from
        // it.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume and requests both permissions when either one is missing. The
        // answer comes back to onRequestPermissionsResult under request code 0.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_CALENDAR") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"}, 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            PhoneUtil.logCallPrompt(this, getLayoutInflater());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // The event is reloaded only when both entries are granted. A partial grant, or an
                // empty result from an interrupted request, counts as a denial and closes the
                // activity.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mCalendarEventViewModel.reloadEvent();
                } else {
                    Toast.makeText(this, R.string.calendar_permission_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the CalendarController tied to this activity and then the toolbar controller,
        // before the framework teardown runs.
        CalendarController.getInstance(this).onDestroy();
        CalendarController.removeInstance(this);
        mToolbarController.onDestroy();
        super.onDestroy();
    }

    // RIQFragmentHost
    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    // Fragment Management
    private void replaceFragment(Fragment fragment, String tag) {
        // Hides the keyboard first. Then the main frame is swapped with the back-stack argument
        // false, the same position that showContentFragment fills with shouldAddToBackStack. This
        // makes the event details the root screen.
        EventViewUtils.hideKeyboard(this);
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.main_frame, fragment, tag, false, true);

    }

    private void replaceFragment(Fragment fragment, String tag, int enterAnimId, int exitAnimId) {
        // The swap is added to the back stack with slide animations, so the popBackStack calls in
        // this class return to the event details.
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.main_frame, fragment, tag, true, true, enterAnimId, exitAnimId);
    }

    public void showInsertLocationFragment() {
        // Reuses a fragment already registered under this tag, and otherwise creates a new one.
        InsertLocationFragment insertLocationFragment = (InsertLocationFragment) mFragmentManager.findFragmentByTag("insert_location_fragment");
        if (insertLocationFragment == null) {
            insertLocationFragment = InsertLocationFragment.newInstance();
        }
        replaceFragment(insertLocationFragment, "insert_location_fragment", R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    public void showEmailAttendeesFragment(ArrayList<CalendarEventModel.Attendee> attendees) {
        // A fragment found by tag is reused as it is, so the attendees passed in only take effect
        // when a new fragment is created.
        EmailAttendeesFragment emailAttendeesFragment = (EmailAttendeesFragment) mFragmentManager.findFragmentByTag("email_attendees_fragment");
        if (emailAttendeesFragment == null) {
            emailAttendeesFragment = EmailAttendeesFragment.newInstance(attendees);
        }

        replaceFragment(emailAttendeesFragment, "email_attendees_fragment", R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean shouldAddToBackStack, int transition) {
        showContentFragment(fragment, shouldAddToBackStack, transition, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean shouldAddToBackStack, int transition, String tag) {
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.main_frame, fragment, null, shouldAddToBackStack, false);
    }

    @Override
    public void updateNavigation() {

    }

    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    @Override
    public void launchSalesforceActivity(Uri salesforceUri) {
        SalesforceUtil.launchSalesforceActivity(this, salesforceUri);
    }

    @Override
    public void launchContactIQActivity(String contactId, String displayName) {
        ContactIQActivity.start(this, contactId, displayName);
    }

    @Override
    public void unlockDrawer(boolean unlock) {

    }

    // AbstractInsertLocationFragment.Listener
    @Override
    public void onLocationInserted(String newAddress, String newTitle) {
        // Pops the location screen first, then builds the text. With address "1 Main St" and title
        // "Cafe" the result is "1 Main St, Cafe". A title that already starts with the address is
        // used alone, and a null title leaves just the address.
        mFragmentManager.popBackStack();
        String newLocation = newAddress;
        if (newTitle != null) {
            newLocation = newTitle.startsWith(newAddress)
                    ? newTitle : (newAddress + ", " + newTitle);
        }
        if (!TextUtils.isEmpty(newLocation)) {
            // Empty text is dropped. Otherwise field type 2 is updated with the combined location
            // string.
            mCalendarEventViewModel.updateEventField(2, 0, newLocation, null);
        }
    }

    @Override
    public void onCancelled(int reason) {
    }

    private void showRecurrenceDialogPicker(final CalendarFieldUpdateRequestDTO updateRequest) {
        // Builds the options from the change_response_labels array. The picker keeps fieldType as
        // its picker id and carries the request itself, so onItemPicked gets both back.
        ArrayList<BottomSheetItem> bottomSheetItems = BottomSheetItem.fromArrayResources(this, R.array.change_response_labels, 0, R.array.change_response_labels);

        BottomSheetDialogFragmentPicker pickerFragment = BottomSheetDialogFragmentPicker.newStandardInstance(getString(R.string.change_response_title), bottomSheetItems, CalendarRecurringEventSelectorListener.class, updateRequest.fieldType, updateRequest);
        pickerFragment.show(mFragmentManager, "RecurrenceEditPicker");
    }

    @Override
    public void onItemPicked(BottomSheetItem item, int pickerId, CalendarFieldUpdateRequestDTO updateRequest) {
        // Maps the picked label to a scope: modify_event gives 3 and modify_all gives 2. Any other
        // label leaves 0, and then nothing is stored or applied.
        int eventSelection = 0;
        switch(item.mCallbackValue) {
            case R.string.modify_event:
                eventSelection = 3;
                break;
            case R.string.modify_all:
                eventSelection = 2;
                break;
        }

        if (eventSelection != 0) {
            mCalendarEventViewModel.setEventSelection(eventSelection);
            // The scope is stored before acting. A location request then opens the picker, and
            // onLocationInserted applies its result later. A type-1 request applies its carried
            // status and location at once.
            switch (updateRequest.fieldType) {
                case 2:
                    showInsertLocationFragment();
                    break;
                case 1:
                    mCalendarEventViewModel.updateEventField(updateRequest.fieldType, updateRequest.attendeeStatus, updateRequest.location, null);
                    break;
            }
        }
    }
}
