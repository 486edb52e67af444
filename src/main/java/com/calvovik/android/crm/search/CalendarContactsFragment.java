/*
 * Shows the calendar events of one day that the user has not declined, lists their attendees and
 * links each attendee to a CRM contact. Three loaders run as a chain: the events query by Julian
 * day yields event ids for the attendees query, whose distinct emails feed the contacts query on
 * the app's own provider. For Salesforce organizations a view model also supplies image URLs for
 * those emails. Each stage pushes its result into the one shared adapter (events, then attendees,
 * then persons and images). Loading starts once per start cycle, and onStop tears the chain down
 * so the next start begins again from events.
 */
package com.calvovik.android.crm.search;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.entity.PersonFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarContactsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks,
                CalendarContactsRecyclerAdapter.CalendarContactsListViewHolder.Listener {

    /**
     * Each stage uses its own loader id, and onLoadFinished dispatches on that id.
     */
    private static final int EVENTS_LOADER_ID = 0;
    private static final int ATTENDEES_LOADER_ID = 1;
    private static final int CONTACTS_LOADER_ID = 2;

    private TextView mNoMeetingsView;
    private QuickContactBadge mQuickContactBadge;
    private CalendarContactsRecyclerAdapter mAttendeesAdapter;

    /**
     * Moment within the page's day, read from arguments; it gives the Julian day to query, and the
     * pager adapter matches it to a page position through getDateMillis.
     */
    private long mDateMillis;
    /**
     * Set by the first of onViewStateRestored or the framework's onStart, so only that call
     * restarts the events loader; onStop clears it.
     */
    private boolean mLoadEventsStarted;

    private RIQFragmentController mFragmentController;

    /**
     * The user's own addresses, kept out of attendee results.
     */
    private List<String> mAccountEmails;

    /**
     * The date and emails go into the arguments bundle under the keys that onCreate reads back, so
     * a fragment recreated by the framework gets the same values.
     */
    public static CalendarContactsFragment newInstance(long dateMillis, ArrayList<String> accountEmails) {

        CalendarContactsFragment fragment = new CalendarContactsFragment();
        Bundle args = new Bundle();
        args.putLong("date", dateMillis);
        args.putStringArrayList("account_emails", accountEmails);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the date stays 0 and the email list stays null.
        if (args == null) {
            return;
        }
        mDateMillis = args.getLong("date");
        mAccountEmails = args.getStringArrayList("account_emails");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar_contacts, container, false);

        mNoMeetingsView = (TextView) view.findViewById(R.id.no_meetings);
        mQuickContactBadge = (QuickContactBadge) view.findViewById(R.id.invisible_quick_contact);

        // The fragment is the adapter's listener, receiving row clicks and message-icon clicks.
        mAttendeesAdapter = new CalendarContactsRecyclerAdapter(getContext(), this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.calendar_contacts_recycler_view);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAttendeesAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement RIQFragmentHost or this cast throws; the controller is
        // used for navigation when a person is clicked.
        mFragmentController = ((RIQFragmentHost) getActivity()).getFragmentController();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Trigger the event load once the view state is restored
        onStart();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load events data only if loading hasn't already been started
        if (!mLoadEventsStarted) {
            mLoadEventsStarted = true;
            loadEventsForDay();
        }
    }

    @Override
    public void onStop() {
        // Destroying all three loaders drops any pending query of the chain, and resetting the
        // flag lets the next onStart restart it from events.
        getLoaderManager().destroyLoader(EVENTS_LOADER_ID);
        getLoaderManager().destroyLoader(ATTENDEES_LOADER_ID);
        getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
        mLoadEventsStarted = false;
        super.onStop();
    }

    public long getDateMillis() {
        return mDateMillis;
    }

    private void loadEventsForDay() {
        // Finds offset (in seconds) for the given date and timezone
        long offsetInSeconds = TimeZone.getDefault().getOffset(mDateMillis) / 1000;
        // The offset shifts the millis to local time, so the Julian day is the calendar day as
        // seen in the default time zone.
        int julianDay = Time.getJulianDay(mDateMillis, offsetInSeconds);
        Bundle args = new Bundle(1);
        args.putInt("date", julianDay);
        // restartLoader replaces any existing events loader so the new arguments take effect.
        getLoaderManager().restartLoader(EVENTS_LOADER_ID, args, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        switch (id) {
            case EVENTS_LOADER_ID: {
                int julianDay = args.getInt("date");

                // Filter the uri for the selected date
                Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
                // The by-day URI takes a start day and an end day; giving the same day twice
                // limits instances to that one day.
                ContentUris.appendId(builder, julianDay);
                ContentUris.appendId(builder, julianDay);
                Uri uri = builder.build();

                String [] projection = { CalendarContract.Instances._ID, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END, CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY };

                // Where attendee hasn't declined and the calendar has attendee data
                String selection = CalendarContract.Instances.SELF_ATTENDEE_STATUS + " != " +
                        CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED + " AND Events." +
                        CalendarContract.Events.HAS_ATTENDEE_DATA + " = 1";

                // All-day events first, then by begin date and title
                String sortOrder = CalendarContract.Instances.ALL_DAY + " DESC, " +
                        CalendarContract.Instances.BEGIN + " ASC, " +
                        CalendarContract.Instances.TITLE + " ASC";

                // The query runs off the main thread and results arrive in onLoadFinished.
                return new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
            }
            case ATTENDEES_LOADER_ID: {
                // Attendees of the loaded events
                Uri uri = CalendarContract.Attendees.CONTENT_URI;
                String[] projection = new String[] {CalendarContract.Attendees._ID, CalendarContract.Attendees.ATTENDEE_NAME,
                        CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.EVENT_ID};

                // This loader is only restarted from onEventsLoadFinished with a non-empty id
                // list.
                List<String> eventIds = args.getStringArrayList("eventIds");
                String selection = CalendarContract.Attendees.EVENT_ID + " IN (" + RIQContentProvider.makePlaceholders(eventIds.size()) + ")";
                // Arguments must follow placeholder order: event ids first, then account emails,
                // e.g. two events and one account email give args [id1, id2, own email].
                List<String> selectionArgs = new ArrayList<>(eventIds);

                // Filter out each calendar account's email
                if (!mAccountEmails.isEmpty()) {
                    selection += " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + " NOT IN (" + RIQContentProvider.makePlaceholders(mAccountEmails.size()) +")";
                    selectionArgs.addAll(mAccountEmails);
                }

                String sortOrder = CalendarContract.Attendees.ATTENDEE_NAME + " ASC";

                return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs.toArray(new String[0]), sortOrder);
            }
            case CONTACTS_LOADER_ID: {
                Uri uri = Contacts.CONTENT_URI;
                List<String> emails = args.getStringArrayList("emails");
                // Only restarted with at least one email; the null projection returns every
                // column, which Contacts.loadAll reads.
                String selection = "email IN (" + RIQContentProvider.makePlaceholders(emails.size()) + ")";
                return new CursorLoader(getActivity(), uri, null, selection, emails.toArray(new String[0]), null);
            }
            default:
                // Any id other than the three constants is rejected.
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Every loader created here is a CursorLoader, so the raw result is always a Cursor or
        // null.
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case EVENTS_LOADER_ID:
                onEventsLoadFinished(cursor);
                break;
            case ATTENDEES_LOADER_ID:
                onAttendeesLoadFinished(cursor);
                break;
            case CONTACTS_LOADER_ID:
                onContactsLoadFinished(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // no resources to release
    }

    private void onEventsLoadFinished(Cursor cursor) {

        // A null or empty cursor clears events and attendees and shows the no-meetings text.
        if (cursor == null || !cursor.moveToFirst()) {

            mAttendeesAdapter.setEvents(new ArrayList<CalendarEvent>());
            mAttendeesAdapter.setAttendees(new ArrayList<CalendarAttendee>());
            mNoMeetingsView.setVisibility(View.VISIBLE);

            return;
        }

        // Collect the events and their ids
        List<CalendarEvent> events = new ArrayList<>();
        ArrayList<String> eventIds = new ArrayList<>();
        int eventIdIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
        int titleIndex = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
        int startDateIndex = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
        int allDayIndex = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);

        // do-while because moveToFirst already positioned on the first row.
        do {
            long eventId = cursor.getLong(eventIdIndex);
            String title = cursor.getString(titleIndex);
            long startDate = cursor.getLong(startDateIndex);
            // The all-day column holds 1 for all-day instances, so any other value means a timed
            // event.
            boolean allDayEvent = cursor.getLong(allDayIndex) == 1;

            // Skip events without a title
            if (title != null) {
                // The event id is kept as a string so it equals the string stored on each
                // CalendarAttendee and can travel in a string-list argument.
                events.add(new CalendarEvent(title, startDate, Long.toString(eventId), allDayEvent));
                eventIds.add(Long.toString(eventId));
            }

        } while (cursor.moveToNext());

        // Events go to the adapter before their attendees arrive; the attendees query starts only
        // when at least one titled event exists.
        if (!eventIds.isEmpty()) {
            mNoMeetingsView.setVisibility(View.GONE);
            mAttendeesAdapter.setEvents(events);
            Bundle args = new Bundle(1);
            args.putStringArrayList("eventIds", eventIds);
            getLoaderManager().restartLoader(ATTENDEES_LOADER_ID, args, this);
        } else {
            // No usable events, so reset the adapter's attendees
            mAttendeesAdapter.setAttendees(new ArrayList<CalendarAttendee>());
            mNoMeetingsView.setVisibility(View.VISIBLE);
        }
    }

    private void onAttendeesLoadFinished(Cursor cursor) {

        // On a null or empty cursor the no-meetings text is shown and the adapter is left
        // unchanged.
        if (cursor == null || !cursor.moveToFirst()) {

            mNoMeetingsView.setVisibility(View.VISIBLE);

            return;
        }

        ArrayList<String> emails = new ArrayList<>();
        List<CalendarAttendee> attendees = new ArrayList<>();

        int eventIdIndex = cursor.getColumnIndex(CalendarContract.Attendees.EVENT_ID);
        int emailIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
        int nameIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME);

        do {
            long eventId = cursor.getLong(eventIdIndex);
            String email = cursor.getString(emailIndex);
            String name = cursor.getString(nameIndex);

            // Attendees without an email are dropped; a missing name falls back to the email so
            // every row has a label.
            if (!TextUtils.isEmpty(email)) {
                if (TextUtils.isEmpty(name)) {
                    name = email;
                }
                attendees.add(new CalendarAttendee(name, email, Long.toString(eventId)));

                // An attendee of two events gets two CalendarAttendee entries but one email in the
                // contact lookup.
                if (!emails.contains(email)) emails.add(email);
            }

        } while (cursor.moveToNext());

        // Attendees show before contacts load; matching persons are added later by setPersons.
        mAttendeesAdapter.setAttendees(attendees);

        if (!emails.isEmpty()) {

            Bundle args = new Bundle(1);
            args.putStringArrayList("emails", emails);
            getLoaderManager().restartLoader(CONTACTS_LOADER_ID, args, this);

            // The view model is scoped to this fragment, so repeated attendee loads reuse one
            // instance, re-initialized with the new email list, and the same observer is attached
            // with this fragment as lifecycle owner.
            if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
                ContactIQImageUrlViewModel contactIQImageUrlViewModel = ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
                contactIQImageUrlViewModel.init(emails);
                contactIQImageUrlViewModel.getContactIQImages().observe(this, mContactIQImageUrlObserver);
            }
        }
    }

    private void onContactsLoadFinished(Cursor cursor) {

        // With no matching contacts the adapter keeps whatever persons it had.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        // The adapter later finds these by email in onPersonClicked.
        List<PersonDTO> persons = Contacts.loadAll(cursor);
        mAttendeesAdapter.setPersons(persons);
    }

    /**
     * Held in a field so every observe call attaches the same observer instance.
     */
    private final Observer<Map<String, String>> mContactIQImageUrlObserver = new Observer<Map<String, String>>() {
        @Override
        public void onChanged(final Map<String, String> contactIQImages) {
            onContactIQImagesLoadFinished(contactIQImages);
        }
    };

    private void onContactIQImagesLoadFinished(Map<String, String> contactIQImages) {
        // A null map leaves the adapter's images unchanged.
        if (contactIQImages != null) {
            mAttendeesAdapter.setContactIQImageMap(contactIQImages);
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        int itemType = mAttendeesAdapter.getItemViewType(position);
        // View type 1 is an attendee row
        if (itemType == 1) {
            // Other view types ignore the click.
            onPersonClicked(view, position);
        }
    }

    @Override
    public void onMessageIconClicked(View view, int position) {
        // Any row's message icon opens a compose screen for that position's attendee.
        onSendMailClicked(position);
    }

    private void onPersonClicked(View view, int position) {

        TrackingClient.logClick("riq_contact", "CalendarContactsFragment");

        // The cast holds because onItemClicked only forwards rows of attendee view type.
        CalendarAttendee attendee = (CalendarAttendee) mAttendeesAdapter.getItem(position);

        // Salesforce organizations open ContactIQ with email and name; otherwise a matching CRM
        // person opens its fragment, and failing that the system quick-contact sheet is shown.
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {

            mFragmentController.launchContactIQActivity(attendee.getEmail(), attendee.getName());
        } else {

            AbstractDTO matchingPerson = mAttendeesAdapter.getPersonByEmail(attendee.getEmail());
            if (matchingPerson != null) {
                PersonFragment personFragment = PersonFragment.newInstance(matchingPerson.getId());
                // The drawer is unlocked with false before the person fragment replaces the
                // content.
                mFragmentController.unlockDrawer(false);
                mFragmentController.showContentFragment(personFragment, true, -1);
            } else {
                // Assign an email, force lookup, and trigger a quick contact sheet
                mQuickContactBadge.assignContactFromEmail(attendee.getEmail(), true);
                // The hidden badge exists only to show the quick-contact sheet, anchored at the
                // clicked row.
                mQuickContactBadge.onClick(view);
            }
        }
    }

    private void onSendMailClicked(int position) {

        CalendarAttendee attendee = (CalendarAttendee) mAttendeesAdapter.getItem(position);

        // Does nothing when the adapter yields no attendee for the position.
        if (attendee != null) {
            TrackingClient.logClick("btn_email", "CalendarContactsFragment");
            // The attendee's email is passed as the recipient of a new message.
            RIQComposeActivity.compose(getContext(), null, attendee.getEmail(), false);
        }
    }

    /**
     * One attendee of one event; the event id string matches the form stored in CalendarEvent.
     */
    public static class CalendarAttendee {
        private String mName;
        private String mEmail;
        private String mEventId;

        public CalendarAttendee(String name, String email, String eventId) {
            mName = name;
            mEmail = email;
            mEventId = eventId;
        }

        public String getName() { return mName; }

        public String getEmail() { return mEmail; }

        public String getEventId() { return mEventId; }
    }

    /**
     * One titled event instance of the day; all-day events sort first in the query.
     */
    public static class CalendarEvent {
        private String mTitle;
        private long mStartDate;
        private String mEventId;
        private boolean mAllDayEvent;
        private List<CalendarAttendee> mAttendees;

        CalendarEvent(String title, long startDate, String eventId, boolean allDayEvent) {
            mTitle = title;
            mStartDate = startDate;
            mEventId = eventId;
            mAllDayEvent = allDayEvent;
            // getAttendees returns this list itself, so callers that add to it change the event.
            mAttendees = new ArrayList<>();
        }

        public String getTitle() { return mTitle; }

        public long getStartDate() { return mStartDate; }

        public String getEventId() { return mEventId; }

        public boolean isAllDayEvent() { return mAllDayEvent; }

        public List<CalendarAttendee> getAttendees() { return mAttendees; }
    }
}
