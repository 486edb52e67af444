/*
 * Shows a single calendar day where the user taps times to choose meeting start slots, then turns
 * the chosen slots into HTML for the host to use. The host activity must implement Listener
 * (enforced in onAttach), and it owns the shared state: the event request (title, duration, start
 * times) and the attendee lists, which every method reads and writes through mListener. On each
 * resume a loader fetches the next 24 hours of events and which attendees grant calendar access.
 * That result splits the attendees into two groups, and an image-URL view model then supplies
 * photos before the attendee rows are built. Tapping a future time adds a slot, or opens a dialog
 * when it overlaps busy owner events; that dialog's mark-as-free path runs a second loader and
 * then adds the slot, and the save action runs a third loader that produces the HTML.
 */
package com.android.mail.insertavailability;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.calendar.CalendarController;
import com.android.calendar.Event;
import com.android.calendar.RIQEvent;
import com.android.calendar.Utils;
import com.android.calendar.day.AbstractDayViewAdapter;
import com.android.calendar.day.AllDayViewGroup;
import com.android.calendar.day.DayViewColumn;
import com.android.calendar.day.DayViewEventViewManager;
import com.android.calendar.day.DayViewRecyclerAdapter;
import com.android.calendar.day.DayViewScrollManager;
import com.android.calendar.day.NewEventDTO;
import com.android.calendar.day.OneDayFragment;
import com.android.calendar.day.event.CalendarEventDrawable;
import com.android.calendar.day.event.DayAllDayView;
import com.android.calendar.day.event.DayEventView;
import com.android.calendar.day.event.DayNewEventView;
import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.recyclers.CalendarRecyclerManager;
import com.android.calendar.event.EventViewUtils;
import com.android.calendar.month.RIQMonthViewPagerAdapter;
import com.calvovik.android.R;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.SimpleBottomSheetListener;
import com.calvovik.android.data.loader.CalendarEventHtmlLoader;
import com.calvovik.android.data.loader.InsertAvailabilityInternalEventsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Specialises the shared one-day view by overriding its factory hooks to supply
 * availability-specific adapter, loader manager and scroll manager, and acts as loader callbacks,
 * duration-picker listener and schedule-over dialog listener at the same time.
 */
public class InsertAvailabilityFragment extends OneDayFragment implements
    LoaderManager.LoaderCallbacks, SimpleBottomSheetListener,
    InsertAvailabilityScheduleOverDialogController.Listener {

  /**
   * Three loader ids share the single onCreateLoader/onLoadFinished pair; they must stay distinct
   * because both switch statements and onDestroyView key on them.
   */
  private static final int EVENT_DATA_LOADER_ID = 0;
  private static final int INTERNAL_EVENT_DATA_LOADER_ID = 1;
  private static final int MARK_AS_FREE_LOADER_ID = 2;

  /**
   * Modal dialog shown during the HTML and mark-as-free loads; it is dismissed when either load
   * finishes and again in onDestroyView.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Both managers are created inside the getDayViewLoaderManager and getDayViewAdapter hooks
   * rather than in onCreate; onResume and getConflictingEvents use them without null checks, so
   * those hooks must have run first.
   */
  private InsertAvailabilityLoaderManager mInsertAvailabilityLoaderManager;
  private InsertAvailabilityEventViewManager mInsertAvailabilityEventViewManager;

  /**
   * Created in inflateFragment and used by onTimeClicked whenever a tapped slot overlaps busy
   * events.
   */
  private InsertAvailabilityScheduleOverDialogController mScheduleOverDialogController;

  private LinearLayout mAttendeesLayout;
  private TextView mBottomSheetDurationLabel;
  private TextView mMonthTextView;
  /**
   * Created lazily on the first month-label update in handleEvent, then reused.
   */
  private Calendar mCalendar;
  private View mCalendarContainer;
  private MenuItem mSaveAvailabilityMenuItem;

  private Listener mListener;
  /**
   * Built on first use by getBottomSheetItems and reused for every later picker.
   */
  private ArrayList<BottomSheetItem> mBottomSheetItems = null;
  /**
   * Emails the internal-events loader reported as having calendar access. On success it is
   * replaced by the result map's key set; on failure it stays empty, so every attendee falls into
   * the no-access group.
   */
  private Set<String> mAttendeesWithAccessSet = new LinkedHashSet<>();
  /**
   * Minutes shown in the duration label. performBottomSheetAction keeps it in step with the picked
   * item, while the request's own duration is stored separately in milliseconds.
   */
  private int mCurrentBottomSheetDurationLabelValue = 30; // default: 30 minutes


  /**
   * The arguments carry the current time and a day count of 1, with restore_time and auto_scroll
   * turned off.
   */
  public static InsertAvailabilityFragment newInstance() {
    Bundle args = new Bundle();
    args.putLong("time_in_millis", System.currentTimeMillis());
    args.putInt("num_days", 1);
    args.putBoolean("restore_time", false);
    args.putBoolean("auto_scroll", false);
    InsertAvailabilityFragment fragment = new InsertAvailabilityFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // An existing listener is kept; otherwise the host context must implement Listener, because
    // almost every method dereferences mListener without a check.
    if (mListener == null) {
      if (context instanceof Listener) {
        mListener = (Listener) context;
      } else {
        throw new RuntimeException("Unable to set listener, activity should implement the interface");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this flag the framework would never call onCreateOptionsMenu, and the save action
    // would not appear.
    setHasOptionsMenu(true);
  }

  @Override
  public View inflateFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TrackingClient.logPageView("InsertAvailabilityFragment");

    View view = inflater.inflate(R.layout.fragment_insert_availability, container, false);
    instantiateCalendarFields(view);
    mMonthTextView = (TextView)view.findViewById(R.id.calendar_month_text_view);
    mCalendarContainer = view.findViewById(R.id.calendar_container);
    // The calendar and attendee sections stay hidden until attendee images arrive;
    // setHorizontalAttendees makes them visible again.
    mCalendarContainer.setVisibility(View.GONE);
    EventViewUtils.setVisibilityCommon(view, R.id.insert_availability_attendees_divider, View.GONE);
    EventViewUtils.setVisibilityCommon(view, R.id.insert_availability_attendees_container, View.GONE);

    // These clicks, and the duration button below, are routed to this fragment's onClick switch.
    view.findViewById(R.id.insert_availability_meeting_details_container).setOnClickListener(this);
    view.findViewById(R.id.insert_availability_attendees_plus_icon).setOnClickListener(this);
    mAttendeesLayout = (LinearLayout) view.findViewById(
        R.id.insert_availability_attendees_horizontal_layout_container);
    mBottomSheetDurationLabel =
        (TextView) view.findViewById(R.id.insert_availability_duration_label);
    view.findViewById(R.id.insert_availability_bottom_sheet_button).setOnClickListener(this);
    // Starts from the field default, so the label reads with the quantity 30 before any pick is
    // made.
    updateBottomSheetDurationLabel();

    TextView titleLabel = (TextView) view.findViewById(R.id.insert_availability_meeting_title_label);
    // The title comes from the shared request; if it is empty, saving is both disabled and
    // refused.
    titleLabel.setText(mListener.getEventRequestDTO().getEventTitle());

    mScheduleOverDialogController = new InsertAvailabilityScheduleOverDialogController(
        getContext(),
        "InsertAvailabilityFragment");

    return view;
  }

  /**
   * Builds the attendee strip in order: the owner row first, then a row of attendees with calendar
   * access and a row of those without, each added only when its list is non-empty. The calendar
   * and attendee sections hidden in inflateFragment are then revealed.
   */
  private void setHorizontalAttendees() {
    String currentCalendarOwnerEmail = mListener.getEventRequestDTO().getCurrentCalendarOwnerEmail();
    String currentCalendarOwnerName = mListener.getEventRequestDTO().getCurrentCalendarOwnerName();
    String currentCalendarOwnerImageUrl = mListener.getAttendeesImageUrlMap()
        .get(currentCalendarOwnerEmail);

    // Linked maps keep the listener's attendee order in the rows; a name is null when the names
    // map has no entry for that email.
    Map<String /* email */, String /* name */> attendeesWithAccess = new LinkedHashMap<>();
    Map<String /* email */, String /* name */> attendeesWithoutAccess = new LinkedHashMap<>();
    for (String attendeeEmail : mListener.getAttendeesWithCalendarAccess()) {
      attendeesWithAccess.put(attendeeEmail, mListener.getAttendeeNamesMap().get(attendeeEmail));
    }
    for (String attendeeEmail : mListener.getAttendeesWithoutCalendarAccess()) {
      attendeesWithoutAccess.put(attendeeEmail, mListener.getAttendeeNamesMap().get(attendeeEmail));
    }

    InsertAvailabilityHorizontalAttendeesView ownerAttendeesView =
        new InsertAvailabilityHorizontalAttendeesView(getContext());
    ownerAttendeesView.setTitle(getString(R.string.owner));
    ownerAttendeesView.setDividerVisible(false);
    ownerAttendeesView.addAttendeeToView(currentCalendarOwnerEmail, currentCalendarOwnerName, currentCalendarOwnerImageUrl, 0, true, true);
    mAttendeesLayout.addView(ownerAttendeesView);

    if (!mListener.getAttendeesWithCalendarAccess().isEmpty()) {
      InsertAvailabilityHorizontalAttendeesView attendeesWithCalendarAccessView =
          new InsertAvailabilityHorizontalAttendeesView(getContext());
      attendeesWithCalendarAccessView.setDividerVisible(true);
      attendeesWithCalendarAccessView.setTitle(
          getString(R.string.insert_availability_attendee_calendar_access_label));
      // This row gets the invisible-attendee set and this fragment as click listener, so tapping
      // an attendee reaches onClick's toggle_attendee_visibility case.
      attendeesWithCalendarAccessView.addAttendeesToView(
          attendeesWithAccess,
          mListener.getAttendeesImageUrlMap(),
          mListener.getInvisibleAttendees(),
          this,
          0,
          true);
      mAttendeesLayout.addView(attendeesWithCalendarAccessView);
    }

    if (!mListener.getAttendeesWithoutCalendarAccess().isEmpty()) {
      InsertAvailabilityHorizontalAttendeesView attendeesWithoutAccessView =
          new InsertAvailabilityHorizontalAttendeesView(getContext());
      attendeesWithoutAccessView.setDividerVisible(true);
      attendeesWithoutAccessView.setTitle(
          getString(R.string.insert_availability_attendee_no_calendar_access_label));
      // The no-access row gets an empty invisible set and no listener, so its attendees cannot be
      // toggled.
      attendeesWithoutAccessView.addAttendeesToView(
          attendeesWithoutAccess,
          mListener.getAttendeesImageUrlMap(),
          Collections.<String>emptySet(),
          null,
          0,
          false);
      mAttendeesLayout.addView(attendeesWithoutAccessView);
    }

    mCalendarContainer.setVisibility(View.VISIBLE);
    EventViewUtils.setVisibilityCommon(getView(), R.id.insert_availability_attendees_divider, View.VISIBLE);
    EventViewUtils.setVisibilityCommon(getView(), R.id.insert_availability_attendees_container, View.VISIBLE);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.insert_availability, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The menu item is captured here and refreshed at once, because slots may have changed before
    // the menu existed.
    mSaveAvailabilityMenuItem = menu.findItem(R.id.action_save_availability);
    updateSaveAvailabilityMenuItemView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_save_availability:
        TrackingClient.logClick("action_save_availability", "InsertAvailabilityFragment");
        saveAvailability();
        return true;
      default:
        // Returning false leaves other menu items to other handlers.
        return false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The title reflects how many slots are already chosen, for example 3 slots yields the plural
    // title for 3, and 0 yields the plain default title.
    updateToolbarTitle(mListener.getEventRequestDTO().getStartTimes().size());
    // restartLoader discards any earlier loader with this id, so each resume fetches events and
    // access again instead of reusing the previous result.
    getLoaderManager().restartLoader(INTERNAL_EVENT_DATA_LOADER_ID, null, this);
    updateSaveAvailabilityMenuItemView();
    // The duration is handed over in minutes: a request of 1,800,000 ms becomes 1,800,000 / 60,000
    // = 30.
    mInsertAvailabilityLoaderManager
        .setStartTimes(mListener.getEventRequestDTO().getStartTimes(),
            (int) (mListener.getEventRequestDTO().getDuration() / DateUtils.MINUTE_IN_MILLIS));
    mInsertAvailabilityEventViewManager.setOwnerEmail(mListener.getEventRequestDTO().getCurrentCalendarOwnerEmail());
    mInsertAvailabilityLoaderManager.setInvisibleAttendees(mListener.getInvisibleAttendees());
  }

  @Override
  public void onDestroyView() {
    // Dismissing here keeps the modal dialog from outliving the fragment's view.
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
    // All three loaders are destroyed with the view, so any result that arrives later never
    // reaches this fragment's callbacks.
    getLoaderManager().destroyLoader(EVENT_DATA_LOADER_ID);
    getLoaderManager().destroyLoader(INTERNAL_EVENT_DATA_LOADER_ID);
    getLoaderManager().destroyLoader(MARK_AS_FREE_LOADER_ID);
    super.onDestroyView();
  }

  /**
   * Update the text view with the current number of minutes selected for the meeting duration
   */
  private void updateBottomSheetDurationLabel() {
    // The plural form is chosen by the same minute count it displays, for example 45 selects the
    // "other" form with 45 substituted.
    mBottomSheetDurationLabel.setText(
        getResources().getQuantityString(
            R.plurals.event_info_when_duration_minute,
            mCurrentBottomSheetDurationLabelValue,
            mCurrentBottomSheetDurationLabelValue));
  }

  private void updateSaveAvailabilityMenuItemView() {
    // mSaveAvailabilityMenuItem is only set lazily in onPrepareOptionsMenu, so we want to defensively
    // handle the case where we get here before mSaveAvailabilityMenuItem has been set
    if (mSaveAvailabilityMenuItem != null) {
      // If title is empty or start times are empty, then we will not save availability so we want
      // to disable the menu item
      boolean enabled = !(mListener.getEventRequestDTO().getStartTimes().isEmpty() ||
          TextUtils.isEmpty(mListener.getEventRequestDTO().getEventTitle()));
      mSaveAvailabilityMenuItem.setEnabled(enabled);
    }
  }

  private void saveAvailability() {
    // An empty title only shows an explanatory dialog; no loader is started.
    if (TextUtils.isEmpty(mListener.getEventRequestDTO().getEventTitle())) {
      TrackingClient.logEvent("insert_availability_title_empty", "InsertAvailabilityFragment");
      new AlertDialog.Builder(getContext(), R.style.RIQInsertAvailabilityDialogTheme)
          .setTitle(R.string.compose_email_insert_availability_empty_title_dialog_title)
          .setMessage(R.string.compose_email_insert_availability_empty_title_dialog_message)
          .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    } else {
      TrackingClient.logEvent("insert_availability_title_included", "InsertAvailabilityFragment");
      // initLoader leads to onCreateLoader for EVENT_DATA_LOADER_ID, which shows the progress
      // dialog and builds the HTML loader.
      getLoaderManager().initLoader(EVENT_DATA_LOADER_ID, null, InsertAvailabilityFragment.this);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.insert_availability_meeting_details_container:
        if (mListener != null) {
          mListener.onMeetingDetailsSelected();
        }
        break;

      case R.id.insert_availability_attendees_plus_icon:
        if (mListener != null) {
          mListener.onAttendeesContainerSelected();
        }
        break;

      case R.id.insert_availability_bottom_sheet_button:
        TrackingClient.logClick("btn_availability_edit_duration", "InsertAvailabilityFragment");
        showDurationBottomSheet(getBottomSheetItems());
        break;

      // The view's tag holds the attendee email. The toggle returns the new visibility used to set
      // the image alpha, and the loader manager then receives the updated invisible set.
      case R.id.toggle_attendee_visibility:
        InsertAvailabilityHorizontalAttendeesView.setAttendeeImageAlpha(view,
            mListener.toggleInvisibleAttendee((String) view.getTag()));
        mInsertAvailabilityLoaderManager.setInvisibleAttendees(mListener.getInvisibleAttendees());
        break;

      case R.id.new_event:
        // Tapping a chosen slot removes it; the tag carries the NewEventDTO that was drawn for it.
        NewEventDTO newEventDTO = (NewEventDTO) view.getTag();
        // Boxing to Long makes this a removal by value, matching the boxed start time that
        // addNewTimeSlot stored.
        mListener.getEventRequestDTO().getStartTimes().remove(Long.valueOf(newEventDTO.startMillis));
        mDayViewLoaderManager.removeNewEvent(newEventDTO);
        updateSaveAvailabilityMenuItemView();
        updateToolbarTitle(mListener.getEventRequestDTO().getStartTimes().size());
        break;

      default:
        super.onClick(view);
    }

  }

  private void updateToolbarTitle(int timeSlots) {
    if (timeSlots > 0) {
      getActivity().setTitle(getResources().getQuantityString(
          R.plurals.insert_availability_time_slots_toolbar_title_format,
          timeSlots,
          timeSlots));
    } else {
      getActivity().setTitle(R.string.compose_email_insert_availability_title);
    }
  }

  @Override
  public AbstractDayViewAdapter getDayViewAdapter() {
    // The manager is kept in a field so onResume can give it the owner email used for the locked
    // state.
    mInsertAvailabilityEventViewManager = new InsertAvailabilityEventViewManager(getContext(), R.color.geyser);
    return new DayViewRecyclerAdapter(getContext(), mNumDays, mTodayJulianDay, mScrollManager, mAllDayManager, mDayViewLoaderManager, this, new CalendarRecyclerManager(getContext(), this, 1), mInsertAvailabilityEventViewManager);
  }

  @Override
  public AbstractDayViewLoaderManager getDayViewLoaderManager() {
    // The same object is returned to the base class and kept here for slot, attendee and event
    // queries.
    mInsertAvailabilityLoaderManager =
        new InsertAvailabilityLoaderManager(getContext(), getLoaderManager(),
            mListener.getEventRequestDTO().getCalendarId());
    return mInsertAvailabilityLoaderManager;
  }

  @Override
  public long getSupportedEventTypes() {
    // Adds bit 0x400 to the base class's supported types; handleEvent below handles the matching
    // type value 1024 itself.
    return super.getSupportedEventTypes() | 0x400L;
  }

  @Override
  public DayViewScrollManager getDayViewScrollManager() {
    return new DayViewScrollManager(mDayViewLoaderManager, mScrollDirectionListener, false);
  }

  @Override
  public void onTimeClicked(int julianDay, float constrainedY) {
    // New slots snap to 15 minute steps
    long millis = mDayViewLoaderManager.getStartMillisForNewEvent(15, julianDay, constrainedY);
    if (millis < System.currentTimeMillis()) {
      return;
    }
    // The slot is already chosen
    if (mListener.getEventRequestDTO().getStartTimes().contains(millis)) {
      return;
    }

    // A single Time instance is filled in by getConflictingEvents with the slot end, to find that
    // end's day.
    Time timezoneTime = new Time();

    // Conflicts are measured over the full current duration, so a 30-minute slot at 10:00 checks
    // 10:00 to 10:30.
    List<RIQEvent> riqEvents = getConflictingEvents(julianDay, millis, mListener.getEventRequestDTO().getDuration(), timezoneTime);
    if (riqEvents.isEmpty()) {
      addNewTimeSlot(julianDay, millis);
    } else {
      // The dialog controller reports back through this fragment's listener methods such as
      // onMarkAsFree.
      mScheduleOverDialogController.showDialog(riqEvents, millis, this);
    }
  }

  private void addNewTimeSlot(int julianDay, long millis) {
    // The start time is recorded in the shared request before the slot is drawn, so the menu and
    // title updates that follow count it.
    mListener.getEventRequestDTO().getStartTimes().add(millis);
    mDayViewLoaderManager.addNewEvent(julianDay, millis, (int) (mListener.getEventRequestDTO().getDuration() / DateUtils.MINUTE_IN_MILLIS));
    updateSaveAvailabilityMenuItemView();
    updateToolbarTitle(mListener.getEventRequestDTO().getStartTimes().size());
  }

  /**
   * Recomputes conflicts for the confirmed slot and flips their transparency to "FREE" in memory,
   * then redraws the whole list so the changed events render again.
   */
  private void markOverlappingEventsAsFree(int julianDay, long millis, Time timezoneTime) {
    List<RIQEvent> conflictingEvents = getConflictingEvents(julianDay, millis, mListener.getEventRequestDTO().getDuration(), timezoneTime);
    for (RIQEvent conflictingEvent : conflictingEvents) {
      conflictingEvent.mTransparency = "FREE";
    }
    mRecyclerView.getAdapter().notifyDataSetChanged();
  }

  private List<RIQEvent> getConflictingEvents(int julianDay, long millis, long duration, Time timezoneTime) {
    // Overlap uses half-open ranges: the slot [millis, endTime) clashes with an event only when
    // millis < event end and endTime > event start. A 10:00 to 10:30 slot and a 10:30 to 11:00
    // event therefore do not clash.
    long endTime = millis + duration;

    IFTCalendarResult dayData = mInsertAvailabilityLoaderManager.getEventsForDay(julianDay);

    List<RIQEvent> riqEvents = new ArrayList<>();
    // Only busy owner events count, and a day with no loaded data contributes nothing.
    if (dayData != null && dayData.mOwnerEvents != null && !dayData.mOwnerEvents.isEmpty()) {
      for (Event event : dayData.mOwnerEvents) {
        RIQEvent riqEvent = (RIQEvent) event;
        if (riqEvent.isMarkedAsBusy() && millis < riqEvent.endMillis && endTime > riqEvent.startMillis) {
          riqEvents.add(riqEvent);
        }
      }
    }

    // A slot can cross midnight, for example 23:45 plus 30 minutes ends at 00:15, so the end's
    // Julian day is computed with that instant's UTC offset. When that day differs, its owner
    // events are scanned too.
    timezoneTime.set(endTime);
    int potentialSecondDay = Time.getJulianDay(endTime, timezoneTime.gmtoff);
    if (potentialSecondDay != julianDay) {
      dayData = mInsertAvailabilityLoaderManager.getEventsForDay(potentialSecondDay);
      if (dayData != null && dayData.mOwnerEvents != null && !dayData.mOwnerEvents.isEmpty()) {
        for (Event event : dayData.mOwnerEvents) {
          RIQEvent riqEvent = (RIQEvent) event;
          if (riqEvent.isMarkedAsBusy() && millis < riqEvent.endMillis && endTime > riqEvent.startMillis) {
            riqEvents.add(riqEvent);
          }
        }
      }
    }
    return riqEvents;
  }

  @Override
  public void onMarkAsFree(ArrayList<String> eventIds, long startMilis) {
    // The dialog is indeterminate and not cancelable; it is dismissed when the mark-as-free load
    // finishes or the view is destroyed.
    mProgressDialog = ProgressDialog.show(getContext(), null,
        getString(R.string.please_wait), true, false);
    // These keys must match the ones read back in onCreateLoader's MARK_AS_FREE_LOADER_ID case.
    Bundle markAsFreeLoaderBundle = new Bundle(2);
    markAsFreeLoaderBundle.putStringArrayList("bundle_arg_event_ids",
        eventIds);
    markAsFreeLoaderBundle.putLong("bundle_arg_start_time", startMilis);
    // initLoader would reuse a live loader and ignore the new bundle; this works because
    // onLoadFinished destroys the loader after each run.
    getLoaderManager().initLoader(MARK_AS_FREE_LOADER_ID, markAsFreeLoaderBundle, this);
  }

  @Override
  public void handleEvent(CalendarController.EventInfo event) {
    // Events of type 1024 only update the month label from the event's start time, for example a
    // start in March 2024 gives the upper-cased month-year text; every other type goes to the base
    // class.
    if (event.eventType == 1024L) {
      long eventMillis = event.startTime.toMillis(false);
      if (mCalendar == null) {
        mCalendar = Calendar.getInstance();
      }
      mCalendar.setTimeInMillis(eventMillis);
      mMonthTextView.setText(RIQMonthViewPagerAdapter.getMonthYearByCalendar(mCalendar).toString().toUpperCase());
    } else {
      super.handleEvent(event);
    }
  }

  private ArrayList<BottomSheetItem> getBottomSheetItems() {
    // The list is built once; each item's callback value is its duration in minutes (15, 30, 45,
    // 60, 90 or 120), which performBottomSheetAction converts to milliseconds.
    if (mBottomSheetItems == null) {
      mBottomSheetItems = new ArrayList<>();
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_fifteen_mins, R.drawable.ic_time_24_biscay, 15));
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_thirty_mins, R.drawable.ic_time_24_biscay, 30));
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_forty_five_mins, R.drawable.ic_time_24_biscay, 45));
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_sixty_mins, R.drawable.ic_time_24_biscay, 60));
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_ninety_mins, R.drawable.ic_time_24_biscay, 90));
      mBottomSheetItems.add(
          new BottomSheetItem(getContext(), R.string.bottom_sheet_one_hundred_twenty_mins, R.drawable.ic_time_24_biscay, 120));
    }

    return mBottomSheetItems;
  }

  private void showDurationBottomSheet(ArrayList<BottomSheetItem> bottomSheetItems) {
    BottomSheetDialogFragmentPicker bottomSheetDialogFragment = BottomSheetDialogFragmentPicker.newStandardInstance(
        getString(R.string.calendar_find_free_time_meeting_duration),
        bottomSheetItems, SimpleBottomSheetListener.class, 0, null);
    // Makes this fragment the picker's target, so the picker can reach it as a
    // SimpleBottomSheetListener.
    bottomSheetDialogFragment.setTargetFragment(this, 0);
    bottomSheetDialogFragment.show(getFragmentManager(), getString(
        R.string.calendar_find_free_time_meeting_duration));
  }

  @Override
  public void onListItemSelected(final BottomSheetItem bottomSheetItem) {
    // Once slots exist, the user confirms first, because a different duration clears every chosen
    // slot. The dialog appears even when the same duration is picked again.
    if (mListener.getEventRequestDTO().getStartTimes().size() > 0) {
      new AlertDialog.Builder(getContext(), R.style.RIQAppThemedAlertDialogTheme)
          .setTitle(R.string.compose_email_insert_availability_confirm_dialog_title)
          .setMessage(R.string.compose_email_insert_availability_confirm_dialog_body)
          .setPositiveButton(R.string.okay,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              performBottomSheetAction(bottomSheetItem);
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    } else {
      performBottomSheetAction(bottomSheetItem);
    }
  }

  private void performBottomSheetAction(BottomSheetItem item) {
    long oldDuration = mListener.getEventRequestDTO().getDuration();
    // For example, picking 45 gives 60,000 * 45 = 2,700,000 ms.
    long durationMilis = DateUtils.MINUTE_IN_MILLIS * item.mCallbackValue;

    TrackingClient.logEvent("duration_selected_" + durationMilis + "_minutes", "InsertAvailabilityFragment");

    // The label and minute field update even when the duration is unchanged.
    mBottomSheetDurationLabel.setText(item.mTitle);
    mCurrentBottomSheetDurationLabelValue = item.mCallbackValue;
    // Only a real change resets state: the new duration is stored, all start times and drawn slots
    // are cleared, and the title and save item are refreshed.
    if (oldDuration != durationMilis) {
      mListener.getEventRequestDTO().setDuration(durationMilis);
      mListener.getEventRequestDTO().getStartTimes().clear();
      mDayViewLoaderManager.clearNewEvents();
      updateToolbarTitle(mListener.getEventRequestDTO().getStartTimes().size());
      updateSaveAvailabilityMenuItemView();
    }
  }

  @Override
  public Loader onCreateLoader(int i, Bundle bundle) {
    switch (i) {
      case EVENT_DATA_LOADER_ID:
        mProgressDialog = ProgressDialog.show(getContext(), null,
            getString(R.string.please_wait), true, false);
        // The loader receives the whole request DTO, and its String result goes to the listener in
        // onLoadFinished.
        return new CalendarEventHtmlLoader(getActivity(), mListener.getEventRequestDTO());
      case INTERNAL_EVENT_DATA_LOADER_ID:
        // The inline progress bar stays visible until the image-URL observer receives a non-null
        // map.
        EventViewUtils.setVisibilityCommon(getView(), R.id.insert_availability_progress_bar, View.VISIBLE);
        long now = System.currentTimeMillis();
        // Events are fetched from now to now plus 24 hours, for the request's calendar, every
        // attendee and the device's default time zone.
        return new InsertAvailabilityInternalEventsLoader(
            getContext(),
            mListener.getEventRequestDTO().getCalendarId(),
            now,
            now + DateUtils.DAY_IN_MILLIS, // next 24 hours
            mListener.getAllAttendees(),
            TimeZone.getDefault().getID());
      case MARK_AS_FREE_LOADER_ID:
        ArrayList<String> eventIds =
            bundle.getStringArrayList("bundle_arg_event_ids");
        long startMilis = bundle.getLong("bundle_arg_start_time");
        return new InsertAvailabilityMarkAsFreeLoader(
            getContext(),
            mListener.getEventRequestDTO().getCalendarId(),
            mListener.getEventRequestDTO().getCurrentCalendarOwnerEmail(),
            eventIds,
            startMilis);
      default:
        // Any id outside the three constants is a programming error.
        throw new IllegalArgumentException("unknown loader id " + i);
    }
  }

  @SuppressLint("Range")
  @Override
  public void onLoadFinished(Loader loader, Object o) {
    switch (loader.getId()) {
      case EVENT_DATA_LOADER_ID:
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
        }
        if (mListener != null) {
          // The loader's result is expected to be the availability HTML string.
          mListener.onLoaderFinishedFetchingAvailabilityHtml((String) o);
        }
        break;
      case INTERNAL_EVENT_DATA_LOADER_ID:
        // The previous access set is cleared first, so a failed load leaves no stale access data
        // behind.
        mAttendeesWithAccessSet.clear();
        Resource result = (Resource) o;
        // Status 1 is read as success, with a map whose keys are the emails that have access; any
        // other status shows an error snackbar.
        if (result.mStatus == 1) {
          Map<String, String> map = (Map<String, String>) result.getData();
          if (map != null) {
            mAttendeesWithAccessSet = map.keySet();
          }
        } else {
          SnackbarUtil.makeAndShowSimpleSnackbar(
              getContext(),
              getView(),
              getString(R.string.insert_availability_fetch_internal_events_error),
              R.color.valencia,
              0);
        }
        // Partitioning runs even after a failure, placing every attendee in the no-access group.
        parseAttendeeAccessResultMap();
        // Old rows are removed before the observer rebuilds them, so repeated resumes do not stack
        // duplicate rows.
        mAttendeesLayout.removeAllViews();
        ContactIQImageUrlViewModel model =
            ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
        model.init(mListener.getAllAttendees());
        model.getContactIQImages().observe(this, mContactIQImageUrlObserver);
        break;
      case MARK_AS_FREE_LOADER_ID:
        // The loader is destroyed before anything else, so the next onMarkAsFree builds a fresh
        // loader with its new bundle.
        getLoaderManager().destroyLoader(MARK_AS_FREE_LOADER_ID);
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
        }
        // The result is a Long: -1 signals failure, and any other value is the start millis of the
        // slot to add.
        long millis = (Long) o;
        if (millis == -1) {
          SnackbarUtil.makeAndShowSimpleSnackbar(
              getContext(),
              getView(),
              getString(R.string.insert_availability_mark_free_error),
              R.color.valencia,
              0);
        } else {
          Time timezoneTime = new Time();
          timezoneTime.set(millis);
          // The Julian day is computed with the UTC offset at that instant, matching how
          // getConflictingEvents finds days.
          int julianDay = Time.getJulianDay(millis, timezoneTime.gmtoff);
          // The conflicting events are marked free first and the slot added afterwards, so the
          // redraw and the new slot both reflect the change.
          markOverlappingEventsAsFree(julianDay, millis, timezoneTime);
          addNewTimeSlot(julianDay, millis);
        }
        break;
    }
  }

  private void parseAttendeeAccessResultMap() {
    // Both lists are rebuilt from scratch against getAllAttendees, so an attendee removed since
    // the last load drops out of both.
    mListener.getAttendeesWithCalendarAccess().clear();
    mListener.getAttendeesWithoutCalendarAccess().clear();
    for (String attendee : mListener.getAllAttendees()) {
      if (mAttendeesWithAccessSet.contains(attendee)) {
        mListener.addAttendeeWithCalendarAccess(attendee);
      } else {
        mListener.addAttendeeWithoutCalendarAccess(attendee);
      }
    }
    // The loader manager receives the owner and the attendees with access, the set whose events
    // can be shown.
    mInsertAvailabilityLoaderManager
        .setOwnerAndAttendees(
            mListener.getEventRequestDTO().getCurrentCalendarOwnerEmail(),
            mListener.getAttendeesWithCalendarAccess());
  }

  /**
   * Only updates the listener's attendee list; the new attendee shows up in the rows after the
   * next internal-events load, which onResume restarts.
   */
  public void addAttendeeWithEmail(String email) {
    // Block adding same attendee twice or adding the owner as well
    if (!mListener.getAllAttendees().contains(email)
        && !TextUtils.equals(mListener.getEventRequestDTO().getCurrentCalendarOwnerEmail(), email)) {
      mListener.addAttendee(email);
    }
  }

  @Override
  public void onCancelled(int i) {}

  @Override
  public void onLoaderReset(Loader loader) {}

  /**
   * Observer for caching attendee image URLs once they've been retrieved from ContactIQ.
   */
  private final Observer<Map<String,String>> mContactIQImageUrlObserver =
      new Observer<Map<String, String>>() {
        @Override
        public void onChanged(Map<String, String> contactIQImageUrlMap) {
          // A null map is ignored, leaving the progress bar up and the attendee rows unbuilt.
          if (contactIQImageUrlMap != null) {
            mListener.setAttendeesImageUrlMap(contactIQImageUrlMap);
            EventViewUtils.setVisibilityCommon(
                getView(),
                R.id.insert_availability_progress_bar,
                View.GONE);
            setHorizontalAttendees();
          }
        }
      };

  /**
   * {@link DayViewEventViewManager} extension that binds the event views of the availability picker.
   */
  private static class InsertAvailabilityEventViewManager extends DayViewEventViewManager {

    /**
     * Set from onResume; compared with an event's location to decide whether the event view is
     * drawn as locked.
     */
    private String mOwnerEmail;

    InsertAvailabilityEventViewManager(Context context, int dayViewBgColor) {
      super(context, dayViewBgColor);
    }

    public void setOwnerEmail(String ownerEmail) {
      mOwnerEmail = ownerEmail;
    }

    @Override
    public void bindView(DayEventView view, Event event, int yPerMinute) {
      // Colors the event's background from its own color and a derived neutral color, then applies
      // the title, location, lock state, hour scale and white text.
      CalendarEventDrawable background = (CalendarEventDrawable) view.getBackground();
      int neutralTextColor = Utils.getIFTBackgroundColor(event.color);
      background.setColors(event.color, neutralTextColor);
      background.setMode(1);
      view.setBackground(background);

      // Fall back to a busy label when the event has no title
      String title = event.title != null ? event.title.toString() : mContext.getString(R.string.busy);
      String location = event.location != null ? event.location.toString() : null;

      // Locked when the event is busy and its location matches the owner's e-mail
      boolean isLocked = event instanceof RIQEvent && TextUtils.equals(mOwnerEmail, event.location)
          && ((RIQEvent) event).isMarkedAsBusy();

      view.setLocked(isLocked);
      view.setText(title, location);
      view.setHourHeightInPx(yPerMinute);
      view.setTextSettings(Color.WHITE, false);
      // Copies the event's column index and column count, plus its start and end times, into the
      // column layout params; the tag lets click handlers recover the event.
      DayViewColumn.LayoutParams params = (DayViewColumn.LayoutParams) view.getLayoutParams();
      params.columnIndex = event.getColumn();
      params.totalColumns = event.getMaxColumns();
      params.startMinute = event.startTime;
      params.endMinute = event.endTime;
      view.setLayoutParams(params);
      view.setTag(event);
    }

    @Override
    public void bindView(DayAllDayView view, Event event, int beginDay, int numDays) {
      // Styles an all-day event like a timed one, but joins title and location into one line and
      // clamps its span to the visible days.
      CalendarEventDrawable background = (CalendarEventDrawable) view.getBackground();
      int neutralTextColor = Utils.getIFTBackgroundColor(event.color);
      background.setColors(event.color, neutralTextColor);
      background.setMode(1);
      view.setBackground(background);

      // Fall back to a busy label when the event has no title
      String title = event.title != null ? event.title.toString() : mContext.getString(R.string.busy);
      String location = event.location != null ? event.location.toString() : null;

      // Locked when the event is busy and its location matches the owner's e-mail
      boolean isLocked = event instanceof RIQEvent && TextUtils.equals(mOwnerEmail, event.location)
          && ((RIQEvent) event).isMarkedAsBusy();

      view.setLocked(isLocked);
      // The location is appended only when it is non-empty, for example "Busy Room 4".
      if (!TextUtils.isEmpty(location)) {
        title += " " + location;
      }
      view.setText(title);
      view.setTextColor(Color.WHITE);
      AllDayViewGroup.LayoutParams params = (AllDayViewGroup.LayoutParams) view.getLayoutParams();
      // End is exclusive: with beginDay 100, numDays 1 and an event spanning days 98 to 101,
      // startDay = max(100, 98) = 100 and endDay = min(101, 102) = 101, so exactly one day is
      // covered.
      params.startDay = Math.max(beginDay, event.startDay);
      params.endDay = Math.min(beginDay + numDays, event.endDay + 1);
      params.columnIndex = event.getColumn();
      int maxColumns = event.getMaxColumns();
      view.setLayoutParams(params);
      view.setTag(event);
    }

    @Override
    public void bindView(DayNewEventView view, NewEventDTO newEvent) {
      super.bindView(view, newEvent);
      // After the base binding, the slot shows its own start-to-end time range.
      view.setEventText(newEvent.startMillis, newEvent.endMillis);
    }
  }

  /**
   * Must be implemented by the host activity, as onAttach enforces. Beyond the inherited model
   * accessors, it receives navigation to meeting details or attendees and the final availability
   * HTML.
   */
  public interface Listener extends InsertAvailabilityEventModelListener {

    void onAttendeesContainerSelected();

    void onMeetingDetailsSelected();

    void onLoaderFinishedFetchingAvailabilityHtml(String availabilityHtml);
  }
}
