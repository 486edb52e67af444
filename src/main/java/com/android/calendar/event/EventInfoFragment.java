/*
 * Shows one event read from the activity's CalendarEventViewModel and sends the user's actions
 * back to it. Three LiveData streams drive the screen. The event itself fills the text, response
 * buttons and guest list; the conference call data shows or hides the join button; and the primary
 * record fills its row. The first event delivered also asks the view model to parse conference
 * details, which feeds the second stream. Response, location and email-guests actions go to
 * updateEventField, while edit and log to Salesforce are menu items that appear only once the
 * event has loaded.
 */
package com.android.calendar.event;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendar.event.model.AccessCodeItem;
import com.android.calendar.event.model.CalendarEventInfo;
import com.android.calendar.event.model.ConferenceCallItem;
import com.android.calendar.event.model.ConferenceDialInDTO;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.viewmodel.CalendarEventViewModel;
import com.android.calendarcommon2.EventRecurrence;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.salesforce.SalesforceLogEventActivity;
import com.calvovik.android.salesforce.SalesforceMetadata;

import java.util.ArrayList;

/**
 * Details of one event instance: title, time, repetition, location, calendar, the owner's
 * response, guests, the event's conference call and its primary Salesforce record. The data comes
 * from the activity's CalendarEventViewModel.
 */
public class EventInfoFragment extends Fragment implements View.OnClickListener, EventAttendeeViewHolder.Listener {

    /**
     * Scoped to the activity, so it outlives this fragment's view and is shared with anything else
     * that gets it from the same activity.
     */
    private CalendarEventViewModel mViewModel;
    /**
     * Holds the last event shown and stays null until the first accepted load. The menu items, the
     * email action and the one-time conference request all wait on it.
     */
    private CalendarEventInfo mEventInfo;
    /**
     * Latest dial-in data, possibly null. joinConferenceCall reads it when the join button is
     * tapped.
     */
    private ConferenceDialInDTO mDialIn;
    private EventAttendeesAdapter mAttendeesAdapter;

    private TextView mTitle;
    private TextView mWhen;
    private TextView mRepeat;
    private TextView mLocation;
    private TextView mCalendar;
    private TextView mDescription;
    private TextView mPrimaryRecord;
    private View mJoin;
    private View mResponse;
    /**
     * Going, maybe and not going, in the same order as the status array in showEvent.
     */
    private TextView[] mResponseButtons;

    public static EventInfoFragment newInstance() {
        return new EventInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu depends on mEventInfo, which showEvent fills later before invalidating the
        // menu.
        setHasOptionsMenu(true);
        mViewModel = ViewModelProviders.of(requireActivity()).get(CalendarEventViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_info, container, false);
        mTitle = view.findViewById(R.id.event_info_title);
        mWhen = view.findViewById(R.id.event_info_when);
        mRepeat = view.findViewById(R.id.event_info_repeat);
        mLocation = view.findViewById(R.id.event_info_location);
        mCalendar = view.findViewById(R.id.event_info_calendar);
        mDescription = view.findViewById(R.id.event_info_description);
        mPrimaryRecord = view.findViewById(R.id.event_info_primary_record);
        mJoin = view.findViewById(R.id.event_info_join);
        mResponse = view.findViewById(R.id.event_info_response);
        mResponseButtons = new TextView[]{view.findViewById(R.id.event_info_going),
                view.findViewById(R.id.event_info_maybe), view.findViewById(R.id.event_info_not_going)};
        for (View v : mResponseButtons) {
            v.setOnClickListener(this);
        }
        mLocation.setOnClickListener(this);
        mJoin.setOnClickListener(this);
        RecyclerView attendees = view.findViewById(R.id.event_info_attendees);
        attendees.setLayoutManager(new LinearLayoutManager(getContext()));
        attendees.setNestedScrollingEnabled(false);
        // Starts with no attendees; showEvent fills it with setAttendeesList on each load.
        mAttendeesAdapter = new EventAttendeesAdapter(getContext(), null, this, false);
        attendees.setAdapter(mAttendeesAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observers are bound to the view's lifecycle. They are dropped when the view is
        // destroyed, and when a new view is created they are added again and receive the latest
        // values.
        mViewModel.getCalendarData().observe(getViewLifecycleOwner(), this::showEvent);
        mViewModel.getConferenceCallData().observe(getViewLifecycleOwner(), this::showConferenceCall);
        mViewModel.getPrimaryRecordData().observe(getViewLifecycleOwner(), this::showPrimaryRecord);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the toolbar title only when the activity is such a host and has a toolbar
        // controller; otherwise nothing happens.
        if (getActivity() instanceof RIQFragmentHost && ((RIQFragmentHost) getActivity()).getToolbarController() != null) {
            ((RIQFragmentHost) getActivity()).getToolbarController().setTitle("");
        }
    }

    private void showEvent(Resource<CalendarEventInfo> resource) {
        // Only a resource with status 1 and non-null data is shown. Any other update leaves the
        // screen as it was.
        if (resource == null || resource.mStatus != 1 || resource.getData() == null) {
            return;
        }
        CalendarEventInfo info = resource.getData();
        // Read before mEventInfo is set, so it is true only for the first event shown by this
        // fragment instance, even across view recreation.
        boolean firstLoad = mEventInfo == null;
        mEventInfo = info;
        mTitle.setText(TextUtils.isEmpty(info.mTitle) ? getString(R.string.no_title_label) : info.mTitle);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        // Timed events show the clock time. All-day ones are formatted in UTC, the zone
        // EditEventHelper stores them in, so the date does not shift with the device's zone.
        if (info.mIsAllDayEvent == 0) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags |= DateUtils.FORMAT_UTC;
        }
        mWhen.setText(DateUtils.formatDateRange(getContext(), info.mStartMillis, info.mEndMillis, flags));
        String repeat = null;
        // A rule that throws InvalidFormatException hides the repeat row instead of failing the
        // screen.
        if (!TextUtils.isEmpty(info.mRrule)) {
            try {
                EventRecurrence recurrence = new EventRecurrence();
                recurrence.parse(info.mRrule);
                android.text.format.Time start = new android.text.format.Time();
                start.set(info.mStartMillis);
                recurrence.setStartDate(start);
                repeat = EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), recurrence, true);
            } catch (EventRecurrence.InvalidFormatException e) {
                repeat = null;
            }
        }
        setTextOrHide(mRepeat, repeat);
        setTextOrHide(mLocation, info.mLocation);
        setTextOrHide(mCalendar, info.mCalendarDisplayName);
        setTextOrHide(mDescription, info.mDescription);
        // The response row shows only if the owner is an attendee, and, when the owner is the
        // organizer, only if the organizer may respond.
        boolean canRespond = info.mOwnerAttendee != null && (!info.mIsOrganizer || info.mOrganizerCanRespond);
        mResponse.setVisibility(canRespond ? View.VISIBLE : View.GONE);
        int[] statuses = {CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED,
                CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED};
        // Selects the button whose status matches the owner's. A status outside these three leaves
        // all three unselected.
        for (int i = 0; i < statuses.length; i++) {
            mResponseButtons[i].setSelected(info.mSelfAttendeeStatus == statuses[i]);
        }
        mAttendeesAdapter.setAttendeesList(info.mAttendees);
        // The conference request is sent once per fragment instance; later reloads do not parse
        // again.
        if (firstLoad) {
            // The dial-in details are parsed from the location and description together.
            StringBuilder text = new StringBuilder();
            // For example, location "Room 5" and description "Dial in below" give "Room 5\nDial in
            // below". A null location adds no newline.
            if (info.mLocation != null) {
                text.append(info.mLocation).append('\n');
            }
            if (info.mDescription != null) {
                text.append(info.mDescription);
            }
            mViewModel.setConferenceCallRequest(text.toString());
        }
        // Rebuilds the menu so onCreateOptionsMenu sees the loaded event and its access level.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Null or empty text hides the view; any other text shows it.
     */
    private static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void showConferenceCall(ConferenceDialInDTO dialIn) {
        mDialIn = dialIn;
        // The join button needs at least one dial-in number or a meeting URL.
        boolean canJoin = dialIn != null && (!dialIn.mDialInNumbers.isEmpty() || !TextUtils.isEmpty(dialIn.mMeetingUrl));
        mJoin.setVisibility(canJoin ? View.VISIBLE : View.GONE);
    }

    private void showPrimaryRecord(Resource<SalesforceRecordInfo> resource) {
        // Any resource other than a status-1 one, or one without data, hides the record row.
        SalesforceRecordInfo record = resource != null && resource.mStatus == 1 ? resource.getData() : null;
        setTextOrHide(mPrimaryRecord, record != null ? record.mName : null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Edit appears only for access at contributor level or higher.
        if (mEventInfo != null && mEventInfo.mAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
            menu.add(Menu.NONE, R.id.event_info_edit, Menu.NONE, R.string.edit_event_label)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // As in the editor: events are logged by hand in a CRM org that does not capture them itself.
        if (mEventInfo != null && RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()
                && !SalesforceMetadata.isEventCaptureEnabled(getContext())) {
            menu.add(Menu.NONE, R.id.event_info_log_event, Menu.NONE, R.string.log_to_salesforce);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.event_info_edit && mEventInfo != null) {
            // Opens the editor with the event id and this instance's start and end. The activity
            // starts it, so the result goes to the activity, not to this fragment.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(requireContext(), EditEventActivity.class);
            intent.putExtra("event_id", mEventInfo.mEventId);
            intent.putExtra("start_millis", mEventInfo.mStartMillis);
            intent.putExtra("end_millis", mEventInfo.mEndMillis);
            requireActivity().startActivityForResult(intent, 0);
            return true;
        } else if (item.getItemId() == R.id.event_info_log_event && mEventInfo != null) {
            ArrayList<String> emails = new ArrayList<>();
            // Every attendee's email is passed to the log screen as it stands.
            for (CalendarEventModel.Attendee attendee : mEventInfo.mAttendees) {
                emails.add(attendee.mEmail);
            }
            SalesforceLogEventActivity.startLogEvent(this, mEventInfo.mTitle, mEventInfo.mDescription, mEventInfo.mLocation,
                    emails, mEventInfo.mStartMillis, mEventInfo.mEndMillis, mEventInfo.mCalendarColor,
                    mEventInfo.mIsAllDayEvent != 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.event_info_going) {
            // The three response buttons differ only in the attendee status passed with kind 1.
            mViewModel.updateEventField(1, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, null, null);
        } else if (id == R.id.event_info_maybe) {
            mViewModel.updateEventField(1, CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE, null, null);
        } else if (id == R.id.event_info_not_going) {
            mViewModel.updateEventField(1, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED, null, null);
        } else if (id == R.id.event_info_location) {
            // Kind 2 passes the location text, or null before the event has loaded.
            mViewModel.updateEventField(2, 0, mEventInfo != null ? mEventInfo.mLocation : null, null);
        } else if (id == R.id.event_info_join) {
            joinConferenceCall();
        }
    }

    /** Opens the meeting link, or lists the dial-in numbers with the access code. */
    private void joinConferenceCall() {
        if (mDialIn == null) {
            return;
        }
        // A meeting URL takes precedence; the dial-in numbers are listed only when there is no
        // URL.
        if (!TextUtils.isEmpty(mDialIn.mMeetingUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(mDialIn.mMeetingUrl)));
            return;
        }
        // Copies each number and access code into the list screen's item types before starting it.
        ArrayList<ConferenceCallItem> numbers = new ArrayList<>();
        for (ConferenceDialInDTO.DialInNumber number : mDialIn.mDialInNumbers) {
            numbers.add(new ConferenceCallItem(number.mCountry, number.mPhoneNumber, number.mMetadata));
        }
        ArrayList<AccessCodeItem> codes = new ArrayList<>();
        for (ConferenceDialInDTO.AccessCode code : mDialIn.mAccessCodes) {
            codes.add(new AccessCodeItem(code.mType, code.mCode));
        }
        ConferenceCallListActivity.start(requireActivity(), numbers, codes);
    }

    @Override
    public void onEmailGuestsClicked() {
        if (mEventInfo != null) {
            // Kind 3 gets a new list holding the same attendees, so later changes to the event's
            // own list do not affect it.
            mViewModel.updateEventField(3, 0, null, new ArrayList<CalendarEventModel.Attendee>(mEventInfo.mAttendees));
        }
    }

    @Override
    public void onAttendeeClicked(String attendeeNameStr, String attendeeEmailStr) {
        // Opens the attendee's contact screen only when the activity is such a host and has a
        // fragment controller; otherwise the click does nothing.
        if (getActivity() instanceof RIQFragmentHost
                && ((RIQFragmentHost) getActivity()).getFragmentController() != null) {
            ((RIQFragmentHost) getActivity()).getFragmentController().launchContactIQActivity(attendeeEmailStr, attendeeNameStr);
        }
    }
}
