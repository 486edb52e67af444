/*
 * Drives the event editor form from an EditEventViewModel scoped to the activity, which holds the
 * CalendarEventModel being edited. The view model's event LiveData fills the widgets through
 * showModel. Edits flow back the other way, written straight into mInfo.mCurrentModel by the text
 * watchers, the all-day switch and setTime. Done calls save, which writes the model through
 * EditEventHelper on the disk executor and returns to the main thread in onSaved. When a CRM
 * log-event model with selected records is present, logEvent sends the event next, and the
 * activity finishes only after that response.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.CalendarAddAttendeeFragment;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarInsertLocationFragment;
import com.android.calendar.CalendarItem;
import com.android.calendar.CalendarTemplateListFragment;
import com.android.calendar.FindFreeTimeListFragment;
import com.android.calendar.event.model.CalendarEditEventInfo;
import com.android.calendar.event.model.ConferenceRoomPermissionResponse;
import com.android.calendar.event.model.SalesforceLogEventModel;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.event.rooms.SelectedMeetingRoomsFragment;
import com.android.calendar.viewmodel.EditEventViewModel;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.salesforce.SalesforceLogEventActivity;
import com.calvovik.android.salesforce.SalesforceLogEventResponse;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Creates or edits an event: title, time, all-day, location, description, calendar, guests and
 * meeting rooms, with screens to pick free times and templates. Done saves it to CalendarContract.
 */
public class EditEventFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_SUPPRESS_TOAST = "suppress_toast";
    private static final int REQUEST_LOG_EVENT = 17;

    private EditEventViewModel mViewModel;
    /**
     * Null until the view model first delivers a loaded event; handlers check it before calling
     * model().
     */
    private CalendarEditEventInfo mInfo;
    private boolean mSuppressToast;
    /**
     * Blocks a second save while one is still running on the disk thread.
     */
    private boolean mSaving;
    /**
     * Stays true from the start of a save until one succeeds, so onReauthenticateSuccess retries
     * only a save that has not gone through.
     */
    private boolean mSavePending;
    /**
     * Set by showRoomPermission; onClick ignores the rooms row while it is false.
     */
    private boolean mRoomsAllowed;

    private EditText mTitle;
    private EditText mDescription;
    private TextView mStart;
    private TextView mEnd;
    private CompoundButton mAllDay;
    private TextView mLocation;
    private TextView mCalendar;
    private TextView mAttendees;
    private TextView mRooms;
    private TextView mLogEvent;
    private SalesforceLogEventModel mLogEventModel;

    public static EditEventFragment newInstance(boolean suppressToast) {
        EditEventFragment fragment = new EditEventFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUPPRESS_TOAST, suppressToast);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With no arguments bundle, toasts are shown.
        mSuppressToast = getArguments() != null && getArguments().getBoolean(ARG_SUPPRESS_TOAST);
        // Scoped to the activity, so any fragment of that activity asking for EditEventViewModel
        // gets this same instance.
        mViewModel = ViewModelProviders.of(requireActivity()).get(EditEventViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_event, container, false);
        mTitle = view.findViewById(R.id.edit_event_title);
        mDescription = view.findViewById(R.id.edit_event_description);
        mStart = view.findViewById(R.id.edit_event_start);
        mEnd = view.findViewById(R.id.edit_event_end);
        mAllDay = view.findViewById(R.id.edit_event_all_day);
        mLocation = view.findViewById(R.id.edit_event_location);
        mCalendar = view.findViewById(R.id.edit_event_calendar);
        mAttendees = view.findViewById(R.id.edit_event_attendees);
        mRooms = view.findViewById(R.id.edit_event_rooms);
        mLogEvent = view.findViewById(R.id.edit_event_log_event);
        // The find-time and template rows are needed only for clicks, so they get no field.
        for (View v : new View[]{mStart, mEnd, mLocation, mCalendar, mAttendees, mRooms, mLogEvent,
                view.findViewById(R.id.edit_event_find_time), view.findViewById(R.id.edit_event_template)}) {
            v.setOnClickListener(this);
        }
        // Writes on every change; before the first model arrives mInfo is null and typing is not
        // stored.
        mTitle.addTextChangedListener(new AfterTextChanged(s -> { if (mInfo != null) model().mTitle = s; }));
        // Back from another screen (a template may have set it), the model fills the description, not saved text.
        mDescription.setSaveEnabled(false);
        mDescription.addTextChangedListener(new AfterTextChanged(s -> { if (mInfo != null) model().mDescription = s; }));
        mAllDay.setOnCheckedChangeListener((button, checked) -> {
            // The equality check makes setChecked from showModel with an unchanged value a no-op;
            // a real toggle redraws the times with or without the time of day.
            if (mInfo != null && model().mAllDay != checked) {
                model().mAllDay = checked;
                showTimes();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers are tied to the view's lifecycle: they stop when the view is destroyed and get
        // the latest value again when it is recreated.
        mViewModel.getEventModel().observe(getViewLifecycleOwner(), this::showModel);
        mViewModel.getUpdatedAttendeeInfo().observe(getViewLifecycleOwner(), attendees -> showAttendees());
        mViewModel.getConferenceRoomPermission().observe(getViewLifecycleOwner(), this::showRoomPermission);
        // Free-time results only redraw the guest list, where busy guests are marked.
        mViewModel.fetchFreeTime().observe(getViewLifecycleOwner(), freeTime -> showAttendees());
        mViewModel.getLogEventModel().observe(getViewLifecycleOwner(), this::showLogEventModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a sub-screen, puts the editor's own (empty) title back over the sub-screen's.
        ((RIQFragmentHost) requireActivity()).getToolbarController().setTitle("");
    }

    private CalendarEventModel model() {
        // Valid only once showModel has set mInfo; callers either check mInfo or run after it is
        // set.
        return mInfo.mCurrentModel;
    }

    private void showModel(Resource<CalendarEditEventInfo> resource) {
        if (resource == null) {
            return;
        }
        // Status 1 fills the form, status 0 leaves it as it is, and any other status reports the
        // event as missing and closes the activity.
        if (resource.mStatus != 1) {
            if (resource.mStatus != 0) {
                Toast.makeText(getContext(), R.string.event_not_found, Toast.LENGTH_SHORT).show();
                requireActivity().finish();
            }
            return;
        }
        mInfo = resource.getData();
        CalendarEventModel model = model();
        // Text is replaced only when it differs, because setText would move the cursor and fire
        // the watcher while the user types.
        if (!TextUtils.equals(mTitle.getText(), model.mTitle)) {
            mTitle.setText(model.mTitle);
        }
        if (!TextUtils.equals(mDescription.getText(), model.mDescription)) {
            mDescription.setText(model.mDescription);
        }
        mAllDay.setChecked(model.mAllDay);
        showTimes();
        mLocation.setText(model.mLocation);
        // Falls back to the account name when the calendar has no display name.
        mCalendar.setText(TextUtils.isEmpty(model.mCalendarDisplayName) ? model.mCalendarAccountName : model.mCalendarDisplayName);
        showAttendees();
    }

    private void showTimes() {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        // All-day events show dates only; timed events add the time of day to both labels.
        if (!model().mAllDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        mStart.setText(DateUtils.formatDateTime(getContext(), model().mStart, flags));
        mEnd.setText(DateUtils.formatDateTime(getContext(), model().mEnd, flags));
    }

    private void showAttendees() {
        if (mInfo == null) {
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (CalendarEventModel.Attendee attendee : model().mAttendeeMap.values()) {
            // A guest whose email is in mUnavailableAttendees is shown through the busy format
            // string instead of the plain name.
            names.add(model().mUnavailableAttendees.contains(attendee.mEmail)
                    ? getString(R.string.edit_event_attendee_busy, attendee.getDisplayName()) : attendee.getDisplayName());
        }
        mAttendees.setText(TextUtils.join(", ", names));
        ArrayList<String> rooms = new ArrayList<>();
        for (CalendarEventModel.Attendee room : model().mMeetingRoomMap.values()) {
            rooms.add(room.getDisplayName());
        }
        mRooms.setText(TextUtils.join(", ", rooms));
    }

    private void showRoomPermission(Resource<ConferenceRoomPermissionResponse> resource) {
        // The rooms row shows only when the model is loaded, the permission resource has status 1
        // and data, and it allows the event's calendar account.
        mRoomsAllowed = mInfo != null && resource != null && resource.mStatus == 1 && resource.getData() != null
                && resource.getData().isAllowed(model().mCalendarAccountName);
        mRooms.setVisibility(mRoomsAllowed ? View.VISIBLE : View.GONE);
    }

    /** The records the event is logged to, once the CRM org lets it be logged from here. */
    private void showLogEventModel(SalesforceLogEventModel model) {
        mLogEventModel = model;
        // A null model hides the row; otherwise the row lists the who names, then the what name,
        // for example "who1, who2, what".
        mLogEvent.setVisibility(model != null ? View.VISIBLE : View.GONE);
        ArrayList<String> records = new ArrayList<>();
        if (model != null && model.getDisplayWhos() != null) {
            for (SalesforceRecordInfo who : model.getDisplayWhos()) {
                records.add(who.mName);
            }
        }
        if (model != null && model.getDisplayWhat() != null) {
            records.add(model.getDisplayWhat().mName);
        }
        mLogEvent.setText(TextUtils.join(", ", records));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result with data replaces the log-event model; a cancel keeps the old
        // one.
        if (requestCode == REQUEST_LOG_EVENT && resultCode == Activity.RESULT_OK && data != null) {
            mViewModel.onLogEventModelChanged(data.getParcelableExtra("log_event_model"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come before the event has loaded are ignored.
        if (mInfo == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.edit_event_start) {
            pickTime(true);
        } else if (id == R.id.edit_event_end) {
            pickTime(false);
        } else if (id == R.id.edit_event_location) {
            show(CalendarInsertLocationFragment.newInstance(EditEventViewModel.class, model().mLocation));
        } else if (id == R.id.edit_event_calendar) {
            show(EditEventSelectCalendarFragment.newInstance(EditEventViewModel.class, loadCalendars()));
        } else if (id == R.id.edit_event_attendees) {
            show(EditEventAddAttendeesFragment.newInstance(EditEventViewModel.class,
                    new HashMap<>(model().mAttendeeMap), new HashSet<>(mInfo.mOriginalModel.mAttendeeMap.keySet()),
                    model().mIsOrganizer));
        } else if (id == R.id.edit_event_rooms && mRoomsAllowed) {
            show(SelectedMeetingRoomsFragment.newInstance(model().mCalendarAccountName));
        } else if (id == R.id.edit_event_find_time) {
            // The free-time request is started before the list screen opens.
            mViewModel.updateEventFreeTime();
            show(FindFreeTimeListFragment.newInstance(EditEventViewModel.class, model().mStart));
        } else if (id == R.id.edit_event_template) {
            show(CalendarTemplateListFragment.newInstance(EditEventViewModel.class));
        } else if (id == R.id.edit_event_log_event && mLogEventModel != null) {
            SalesforceLogEventActivity.startLogEventDuringCreateEvent(this, mLogEventModel,
                    new ArrayList<>(model().mAttendeeMap.keySet()));
        }
    }

    private void show(Fragment fragment) {
        // Sub-screens replace the editor in R.id.main_frame with slide animations; onResume puts
        // the editor's toolbar title back when it returns.
        SupportFragmentUtil.replaceFragment(requireActivity().getSupportFragmentManager(), R.id.main_frame,
                fragment, null, true, true, R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    /** Picks a date then (unless all-day) a time; a new start keeps the event's length. */
    private void pickTime(final boolean start) {
        // Uses the device's default time zone, so the picked date and time are local.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start ? model().mStart : model().mEnd);
        new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            // Only the date changes here; hour and minute stay from the old value, and that is
            // what an all-day pick keeps.
            calendar.set(year, month, day);
            if (model().mAllDay) {
                setTime(start, calendar.getTimeInMillis());
            } else {
                new TimePickerDialog(requireContext(), (timePicker, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    setTime(start, calendar.getTimeInMillis());
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getContext())).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void setTime(boolean start, long millis) {
        CalendarEventModel model = model();
        if (start) {
            long duration = model.mEnd - model.mStart;
            model.mStart = millis;
            // Moving the start from 10:00 to 14:00 on an event ending at 11:00 gives 14:00 to
            // 15:00; a negative length is treated as 0.
            model.mEnd = millis + Math.max(duration, 0);
        } else {
            // An end before the start is clamped to the start, giving a zero-length event instead
            // of a reversed one.
            model.mEnd = Math.max(millis, model.mStart);
        }
        showTimes();
        // Free time depends on the event's times, so it is fetched again after every change.
        mViewModel.updateEventFreeTime();
    }

    private ArrayList<CalendarItem> loadCalendars() {
        ArrayList<CalendarItem> items = new ArrayList<>();
        // Offers only calendars the user can at least contribute to and that sync events.
        try (Cursor c = requireContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.MAX_REMINDERS,
                        CalendarContract.Calendars.ALLOWED_REMINDERS, CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES,
                        CalendarContract.Calendars.ALLOWED_AVAILABILITY},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND " + CalendarContract.Calendars.SYNC_EVENTS + "=1",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            // The null check covers a provider that returns no cursor; try-with-resources closes
            // the cursor when there is one.
            while (c != null && c.moveToNext()) {
                // The column indexes follow the projection order above, so changing one means
                // changing the other.
                items.add(new CalendarItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
                        c.getInt(5), c.getString(6), c.getString(7), c.getString(8)));
            }
        }
        return items;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Drops any items already in the menu, so only done_menu's items show.
        menu.clear();
        inflater.inflate(R.menu.done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** After the user signed in again, a save that failed for that is done again. */
    public void onReauthenticateSuccess() {
        if (mSavePending) {
            save();
        }
    }

    void save() {
        // Ignored until the model loads, and while a save is still running.
        if (mInfo == null || mSaving) {
            return;
        }
        mSaving = true;
        mSavePending = true;
        // The application context lets the background save and the toast work even if the fragment
        // is detached by then.
        final Context context = requireContext().getApplicationContext();
        final CalendarEventModel model = model();
        final CalendarEventModel original = mInfo.mOriginalModel;
        AppExecutors.getInstance().executeOnDiskIO(() -> {
            boolean saved;
            try {
                // model.mId receives the id that saveEvent returns.
                model.mId = EditEventHelper.saveEvent(context.getContentResolver(), model, original);
                saved = true;
            } catch (Exception e) {
                // Any exception counts as a failed save; either way the result goes back to the
                // main thread for onSaved.
                saved = false;
            }
            final boolean success = saved;
            AppExecutors.getInstance().postToMainThread(() -> onSaved(context, success));
        });
    }

    private void onSaved(Context context, boolean success) {
        // Cleared either way so Done works again; mSavePending stays true after a failure, which
        // lets onReauthenticateSuccess retry.
        mSaving = false;
        if (success) {
            mSavePending = false;
            if (!mSuppressToast) {
                Toast.makeText(context, R.string.saving_event, Toast.LENGTH_SHORT).show();
            }
            // With CRM records selected, the activity stays open until logEvent's response
            // arrives; if the fragment is detached, nothing more happens.
            if (isAdded() && mLogEventModel != null && mLogEventModel.getSelectedRecordsCount() > 0) {
                logEvent();
            } else if (isAdded()) {
                requireActivity().setResult(Activity.RESULT_OK);
                requireActivity().finish();
            }
        } else {
            // A failed save reuses the event_not_found message.
            Toast.makeText(context, R.string.event_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /** The saved event goes to the CRM with the records chosen for it; the editor closes when that is done. */
    private void logEvent() {
        CalendarEventModel model = model();
        CrmEventDTO event = new CrmEventDTO();
        event.setSubject(model.mTitle);
        event.setDescription(model.mDescription);
        event.setLocation(model.mLocation);
        event.setStartDateTime(model.mStart);
        event.setEndDateTime(model.mEnd);
        event.setAllDay(model.mAllDay);
        event.setWhat(mLogEventModel.getCrmWhat());
        // Only the title and start of the model as first loaded are sent as the original.
        CrmEventDTO original = new CrmEventDTO();
        original.setSubject(mInfo.mOriginalModel.mTitle);
        original.setStartDateTime(mInfo.mOriginalModel.mStart);
        // The response observer is attached only here, so a log response is acted on only after a
        // successful save.
        mViewModel.getLogEventResponse().observe(getViewLifecycleOwner(), this::onEventLogged);
        mViewModel.setLogEventRequest(event, mLogEventModel.isAlreadyLogged(), original);
    }

    private void onEventLogged(ConsumableResource<SalesforceLogEventResponse> resource) {
        // Status 0 is skipped to wait for a later value; a consumed resource was already handled,
        // for example when LiveData delivers it again.
        if (resource == null || resource.mStatus == 0 || resource.isConsumed()) {
            return;
        }
        SalesforceLogEventResponse response = resource.getValueAndConsume();
        // A failed log still closes the editor with RESULT_OK, since the event itself was saved;
        // only a toast reports the failure.
        if (resource.mStatus != 1 || response == null || response.errorMessage != null) {
            Toast.makeText(getContext(), R.string.add_primary_record_failed, Toast.LENGTH_SHORT).show();
        }
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }

    /**
     * Adapts TextWatcher to a one-method callback that receives the full text after each change.
     */
    private static class AfterTextChanged implements TextWatcher {
        interface Setter {
            void set(String text);
        }

        private final Setter mSetter;

        AfterTextChanged(Setter setter) {
            mSetter = setter;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mSetter.set(s.toString());
        }
    }
}
