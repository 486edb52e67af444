/*
 * Looks up the server copy of a meeting invite, and its calendar conflicts, for a mail account. It
 * picks the Gmail API, eas or Office 365 path from the account's protocol string. updateEventInfo
 * fills a caller-owned CalendarEvent with status, response, organizer and times, and
 * updateConflicts puts conflict lists into a caller-owned map keyed by message id; both read
 * DTSTART, DTEND, UID and RRULE from the message's packed meeting info. Date formats are handed
 * out per thread, so a time zone that one caller sets stays on that thread's instance, and both
 * methods set UTC before parsing timed values. Both make their calendar requests on the calling
 * thread.
 */
package com.android.mail.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.collection.LongSparseArray;

import com.android.calendarcommon2.EventRecurrence;
import com.android.email.mail.store.Office365Store;
import com.android.email.mail.store.gmailapi.calendar.GoogleAttendee;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarConflictRequest;
import com.android.email.mail.store.gmailapi.calendar.GoogleDate;
import com.android.email.mail.store.gmailapi.calendar.GoogleEvent;
import com.android.email.mail.store.office365api.Office365CalendarApi;
import com.android.email.mail.store.office365api.Office365CalendarConflictRequest;
import com.android.email.mail.store.office365api.Office365Event;
import com.android.email.service.GoogleCalendarService;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.ews.ExchangeEvent;
import com.android.exchange.provider.ExchangeCalendarConflictRequest;
import com.calvovik.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarInviteUtil {

    private static final String TAG = "CalendarInviteUtil";

    /**
     * SimpleDateFormat is not thread-safe, so each thread has its own copy of the public formats. A
     * caller may also change its time zone, and that change stays in place for later callers on
     * the same thread.
     */
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> sLongDateTimeFormatWithMillis =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US));

    /**
     * Returns this thread's instance, whose time zone is whatever the last caller on this thread
     * set; updateEventInfo and updateConflicts set it to UTC before each use.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getLongDateTimeFormatWithMillis() {
        return sLongDateTimeFormatWithMillis.get();
    }

    /**
     * A single lazily created instance shared by all threads, unlike the per-thread formats;
     * generateDtMax uses it inside a static synchronized method, which serializes its own use of
     * it.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sLongDateTimeFormatWithMillisWithTimeZone;

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat getLongDateTimeFormatWithMillisWithTimeZone() {
        if (sLongDateTimeFormatWithMillisWithTimeZone == null) {
            sLongDateTimeFormatWithMillisWithTimeZone = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        }
        return sLongDateTimeFormatWithMillisWithTimeZone;
    }

    /**
     * The compact date-time pattern is 16 characters long, and its Z is matched as literal text,
     * so the zone comes from setTimeZone and never from the string.
     */
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> sCompactDateTimeFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US));

    /**
     * Also parses recurrence UNTIL values in getRecurrenceEndString, which sets no zone, so the
     * instant depends on the zone this thread's instance last had.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getCompactDateTimeFormat() {
        return sCompactDateTimeFormat.get();
    }

    /**
     * Fixed to Locale.US; an 8-character value in this pattern is what the length checks in this
     * class treat as date only.
     */
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> sDateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd", Locale.US));

    // Date-only format, used for declaring an all-day event
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getDateFormat() {
        return sDateFormat.get();
    }

    /**
     * Same pattern as the date-only format, but built with the device's default locale rather than
     * Locale.US.
     */
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> sAllDayDateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getAllDayDateFormat() {
        return sAllDayDateFormat.get();
    }

    /**
     * Parses only the dateTime field of a Google date, using the calendar service's shared format,
     * and returns null when it cannot be parsed so that callers keep their previous value.
     */
    private static Date GoogleDateToDate(GoogleDate d) {
        SimpleDateFormat format = GoogleCalendarService.getDateTimeFormat();

        try {
            // The format is shared, with the calendar sync too, which uses it under this lock.
            synchronized (GoogleCalendarService.class) {
                return format.parse(d.dateTime);
            }
        } catch (ParseException e) {
            Log.e(TAG, "cannot parse datetime tag from google date", e);
        }

        return null;
    }

    /**
     * Builds the upper bound of a one-minute search window. DTSTART is parsed as UTC with the
     * millis-and-Z pattern and one minute is added, so a start whose time reads 09:30:00.000 gives
     * an end reading 09:31:00.000. A DTSTART in any other shape fails to parse and yields null.
     * The method is static synchronized because it changes and uses the single shared format.
     */
    private static synchronized String generateDtMax(String dtStart) {
        SimpleDateFormat format = CalendarInviteUtil.getLongDateTimeFormatWithMillisWithTimeZone();
        // The literal Z carries no zone, so UTC has to be set for both the parse and the formatted
        // result to be UTC times.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            Date d = format.parse(dtStart);
            Calendar c = Calendar.getInstance();
            c.setTime(d);

            // Calendar rolls the hour and day over, so a start at 23:59 gives an end at 00:00 on
            // the next day.
            c.add(Calendar.MINUTE, 1);

            return format.format(c.getTime());
        } catch (ParseException e) {
            Log.e(TAG, "cannot create maxTime", e);
        }

        return null;

    }

    /**
     * Overwrites fields of eventData from the server event found by the invite's UID; fields the
     * server does not report keep their earlier values. Failures are recorded as mStatus "not
     * found" on the Gmail API and Office 365 paths, while on the eas path only parse failures are
     * caught and other exceptions propagate. An unrecognized protocol leaves eventData untouched.
     */
    public static void updateEventInfo(Account account, PackedString meetingInfo,
                                       CalendarEvent eventData, Context context)
            throws MessagingException {
        String protocol = account.getProtocol(context);
        if (context.getString(R.string.protocol_gmail_api).equals(protocol)) {

            GoogleCalendarApi googleCalendarApi = new GoogleCalendarApi(context, account);

            // When the window cannot be built, both bounds become null, so the first lookup is by
            // UID alone and mTimeBound stays unset.
            String maxTime;
            String timeMin = meetingInfo.get("DTSTART");
            if ((maxTime = generateDtMax(timeMin)) == null) {
                timeMin = null;
            } else {
                eventData.mTimeBound = true;
            }

            GoogleEvent.EventListResponse eventRes;
            try {
                eventRes = googleCalendarApi
                        .getEventByiCalUID(account.mEmailAddress, meetingInfo.get("UID"), maxTime, timeMin);
                if (eventRes != null && eventRes.items.size() == 0) {
                    // if no event is found within the time window, try using just the UID
                    eventRes = googleCalendarApi
                            .getEventByiCalUID(account.mEmailAddress, meetingInfo.get("UID"), null, null);
                }
            } catch (Exception e) {
                // Any failure in either lookup ends the method here, with only mStatus changed.
                Log.e("CalenderDataUtil", "caught google getEvent exception", e);
                eventData.mStatus = "not found";
                return;
            }

            // A null response or an empty item list is treated as the event having been removed,
            // not as a lookup failure.
            if (eventRes != null && eventRes.items.size() != 0) {
                // Only the first item is read when several share the UID.
                GoogleEvent res = eventRes.items.get(0);
                if (res != null) {
                    // Statuses other than confirmed and cancelled leave mStatus as it was; the
                    // server spelling cancelled is stored as canceled, the spelling every branch
                    // here uses.
                    switch (res.status) {
                        case "confirmed":
                            eventData.mStatus = "confirmed";
                            break;
                        case "cancelled":
                            eventData.mStatus = "canceled";
                            break;
                    }

                    // take start date and end date from the server event when they can be parsed
                    if (res.start != null) {
                        Date startDate = GoogleDateToDate(res.start);
                        Date endDate = GoogleDateToDate(res.end);

                        if (startDate != null) {
                            eventData.mStartDate = startDate;
                        }

                        if (endDate != null) {
                            eventData.mEndDate = endDate;
                        }
                    }

                    // take this account's response from the server event
                    if (res.attendees != null) {
                        for (GoogleAttendee attendee : res.attendees) {
                            // Matching is an exact, case-sensitive comparison with the account
                            // address, and if no attendee matches, mResponse keeps its prior
                            // value. Responses map to 0 for accepted, 1 for tentative, 2 for
                            // declined and -1 for anything else, the same codes used in the other
                            // branches.
                            if (attendee.email.equals(account.mEmailAddress)) {
                                switch (attendee.responseStatus) {
                                    case "accepted":
                                        eventData.mResponse = 0;
                                        break;
                                    case "tentative":
                                        eventData.mResponse = 1;
                                        break;
                                    case "declined":
                                        eventData.mResponse = 2;
                                        break;
                                    default:
                                        eventData.mResponse = -1;
                                        break;
                                }
                            }
                        }
                    }

                    // take the organizer email from the server event
                    if (res.organizer != null) {
                        eventData.mOrganizer = res.organizer.email;
                    }
                }
            } else {
                eventData.mStatus = "canceled";
            }
        } else if ("eas".equals(protocol)) {
            String startTimeZ = meetingInfo.get("DTSTART");
            String endTimeZ = meetingInfo.get("DTEND");
            // Both bounds are needed for the time-range lookup; without them the method returns
            // with eventData unchanged.
            if (TextUtils.isEmpty(startTimeZ) || TextUtils.isEmpty(endTimeZ)) {
                return;
            }
            SimpleDateFormat mDateFormatter;
            // Dates can be transmitted in three different formats:
            // with millis, compact date/time, or date only
            if (startTimeZ.length() > 16) {
                mDateFormatter = CalendarInviteUtil.getLongDateTimeFormatWithMillis();
                mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (startTimeZ.length() > 8) {
                mDateFormatter = CalendarInviteUtil.getCompactDateTimeFormat();
                mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                // The date-only format gets no time zone here, so it parses in whatever zone this
                // thread's instance holds, which is the device default unless a caller changed it.
                mDateFormatter = CalendarInviteUtil.getDateFormat();
            }

            try {
                long exStartDate = mDateFormatter.parse(startTimeZ).getTime();
                long exEndDate = mDateFormatter.parse(endTimeZ).getTime();
                String uid = meetingInfo.get("UID");
                ExchangeCalendarConflictRequest eventRequest =
                        new ExchangeCalendarConflictRequest(account, context);
                ExchangeEvent eventFromNetwork =
                        eventRequest
                                .getExchangeEventFromNetwork(exStartDate, exEndDate, uid);
                if (eventFromNetwork != null) {
                    if (eventFromNetwork.mResponse != null) {
                        switch (eventFromNetwork.mResponse) {
                            case "Accept":
                                eventData.mResponse = 0;
                                break;
                            case "Tentative":
                                eventData.mResponse = 1;
                                break;
                            case "Decline":
                                eventData.mResponse = 2;
                                break;
                            // When the server reports the account as organizer there is no
                            // attendee response, so -1 is stored and the account address becomes
                            // the organizer.
                            case "Organizer":
                                eventData.mResponse = -1;
                                eventData.mOrganizer = account.mEmailAddress;
                                break;

                            default:
                                eventData.mResponse = -1;
                                break;
                        }
                    }

                    if (eventFromNetwork.mCancelled) {
                        eventData.mStatus = "canceled";
                    } else {
                        eventData.mStatus = "confirmed";
                    }
                } else {
                    // A null result is reported as not found, whereas the Gmail API branch treats
                    // an empty result as canceled.
                    eventData.mStatus = "not found";
                }
            } catch (ParseException e) {
                eventData.mStatus = "not found";
                Log.e(TAG, "unable to handle parse in EAS Calendar Invite", e);
            }
        } else if (context.getString(R.string.protocol_office_api).equals(protocol)) {
            // The lookup is by UID only; no time window is used on this path.
            Office365Store store = (Office365Store) Office365Store.newInstance(account, context);
            Office365CalendarApi calApi = new Office365CalendarApi(store);
            Office365Event event;
            try {
                event = calApi.getEvent(meetingInfo.get("UID"));

                // A null event, or any other failure in this block, lands in the catch below and
                // sets not found.
                if (event.IsCancelled) {
                    eventData.mStatus = "canceled";
                } else {
                    eventData.mStatus = "confirmed";
                }

                if (event.Attendees != null){
                    for (Office365Event.Attendee attendee : event.Attendees) {
                        if (attendee.EmailAddress.Address.equals(account.mEmailAddress)) {
                            // Only Accepted and TentativelyAccepted get codes 0 and 1; every other
                            // response, including a decline, stores -1.
                            switch(attendee.Status.Response) {
                                case "Accepted":
                                    eventData.mResponse = 0;
                                    break;
                                case "TentativelyAccepted":
                                    eventData.mResponse = 1;
                                    break;
                                default:
                                    eventData.mResponse = -1;
                            }
                        }
                    }
                }

                if (event.Organizer != null) {
                    eventData.mOrganizer = event.Organizer.EmailAddress.Address;
                }

            } catch (Exception e) {
                eventData.mStatus = "not found";
                Log.e(TAG, "cannot get event for O365", e);
            }


        }
    }

    /**
     * Fetches conflicts for a single-occurrence timed invite and stores them in conflictMap under
     * msg.mId. Recurring invites, all-day invites, missing dates, parse failures and unrecognized
     * protocols leave the map unchanged. The request runs on the calling thread.
     */
    public static void updateConflicts(EmailContent.Message msg, LongSparseArray<List<EventConflictDTO>> conflictMap,
                                       Account account, Context context) {

        if (msg == null) {
            return;
        }

        PackedString meetingInfo = new PackedString(msg.mMeetingInfo);
        String dtStart = meetingInfo.get("DTSTART");
        String dtEnd = meetingInfo.get("DTEND");

        if (TextUtils.isEmpty(dtStart) || TextUtils.isEmpty(dtEnd)) {
            return;
        }

        SimpleDateFormat mDateFormatter;

        // Dates can be transmitted in three different formats:
        // with millis, compact date/time, or date only (all-day)
        boolean allDay = false;
        // Uses the same length test as updateEventInfo: 23-character millis values and
        // 16-character compact values are timed, and an 8-character value is all-day.
        if (dtStart.length() > 16) {
            mDateFormatter = getLongDateTimeFormatWithMillis();
            mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (dtStart.length() > 8) {
            mDateFormatter = getCompactDateTimeFormat();
            mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            allDay = true;
            mDateFormatter = getDateFormat();
        }

        String rrule = meetingInfo.get("RRULE");
        // Any non-null RRULE skips the lookup, as does an all-day invite, so only timed single
        // events are checked.
        if (rrule == null && !allDay) {
            try {
                long exStartDate = mDateFormatter.parse(dtStart).getTime();
                long exEndDate = mDateFormatter.parse(dtEnd).getTime();

                String protocol = account.getProtocol(context);
                if ("eas".equals(protocol)) {
                    String uid = meetingInfo.get("UID");
                    ExchangeCalendarConflictRequest request =
                            new ExchangeCalendarConflictRequest(account, context);
                    List<EventConflictDTO> conflicts = request.getCalendarConflictFromNetwork(exStartDate, exEndDate, uid);
                    conflictMap.put(msg.mId, conflicts);
                } else if (context.getString(R.string.protocol_gmail_api).equals(protocol)) {
                    String uid = meetingInfo.get("UID");
                    // Gmail API invites whose UID is a valid URL get no conflict lookup and no map
                    // entry.
                    if (!URLUtil.isValidUrl(uid)) {
                        GoogleCalendarConflictRequest request =
                                new GoogleCalendarConflictRequest(account, context);
                        List<EventConflictDTO> conflicts = request.getCalendarConflictFromNetwork(exStartDate, exEndDate, uid);
                        conflictMap.put(msg.mId, conflicts);
                    }
                } else if (context.getString(R.string.protocol_office_api).equals(protocol)) {
                    String uid = meetingInfo.get("UID");
                    Office365CalendarConflictRequest request =
                            new Office365CalendarConflictRequest(account, context);
                    List<EventConflictDTO> conflicts = request.getCalendarConflictFromNetwork(exStartDate, exEndDate, uid);
                    conflictMap.put(msg.mId, conflicts);
                }
            } catch (ParseException e) {
                Log.e("CALENDAR_CONFLICTS_UTIL", "Error parsing time for meeting" + e.toString());
            }
        }
    }

    /**
     * Builds the ending phrase of a recurrence: an until clause when UNTIL parses, a count clause
     * when COUNT is positive, both joined with no separator when both are set, and an empty string
     * when neither applies.
     */
    public static String getRecurrenceEndString(Context context, EventRecurrence rrule) {
        StringBuilder endDate = new StringBuilder();
        if (rrule.until != null) {
            try {
                // UNTIL must be in the 16-character compact form; a date-only UNTIL fails to parse
                // and is logged, adding nothing.
                Date date = getCompactDateTimeFormat().parse(rrule.until);
                // The displayed date uses the device locale, with a new format built on each call.
                endDate.append(context.getString(R.string.recurrence_end_by_date, new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(date)));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing time", e);
            }
        }
        if (rrule.count > 0) {
            Resources res = context.getResources();
            int num = rrule.count;
            // The count is passed both as the plural quantity and as the format argument, so the
            // resource picks the plural form for that number and fills the number in.
            endDate.append(res.getQuantityString(R.plurals.repeatCount, num, num));
        }
        return endDate.toString();
    }


}
