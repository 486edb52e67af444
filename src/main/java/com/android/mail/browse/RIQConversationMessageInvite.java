/*
 * Renders a calendar invite inside a mail conversation as a title, description, time line,
 * conflict/status line and RSVP button. bind() unpacks the invite's keyed fields, derives flags
 * and dates, then fills the status line from two loader sources. Those sources notify through
 * DataSetObservers registered only while the view is attached. The recurring, all-day, organizer,
 * passed, cancelled, not-found and outdated flags are shared state deciding what updateEventInfo
 * and updateConflictsInfo write into the same status text view, so the later call's text is what
 * shows. Both sources must be set before bind() or attachment.
 */
package com.android.mail.browse;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.mail.RIQCalendarConflictsLoader;
import com.android.mail.providers.Message;
import com.android.mail.ui.CalendarEvent;
import com.android.mail.ui.CalendarInviteUtil;
import com.android.mail.ui.EventInfoLoader;
import com.android.mail.ui.EventInfoLoaderCallbacks;
import com.android.mail.ui.RIQCalendarConflictsLoaderCallbacks;
import com.calvovik.android.R;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.RIQTextView;
import com.calvovik.android.ui.TypefaceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class RIQConversationMessageInvite extends RelativeLayout implements View.OnClickListener {
    private MessageInviteListener mMessageInviteListener;
    /**
     * Keyed invite fields (TITLE, DESCRIPTION, DTSTART, DTEND, RRULE, ALLDAY, ORGMAIL, UID)
     * unpacked from the string passed to bind().
     */
    private PackedString mInviteInfo;
    private RIQTextView mInviteTitle;
    private RIQTextView mInviteDate;
    private RIQTextView mInviteDescription;
    private RIQTextView mInviteConflictInfo;
    private Button mInviteRSVP;
    private Message mMessage;
    private ProgressBar mProgressBar;
    private ImageView mInviteConflictErrorIcon;
    private Typeface mFontPrimaryBold;
    /**
     * Prebuilt once in init() and appended into several status lines; its clickable span opens the
     * calendar at the invite's start time.
     */
    private SpannableString sViewCalendarString;
    private SpannableString sNoConflictString;
    private SpannableString sNoInternetErrorString;
    /**
     * Set by setInviteTimeDescription() and read by both status updaters, so that method must run
     * before them in bind().
     */
    private boolean mIsRecurringInvite = false;
    private boolean mIsAllDayInvite = false;
    /**
     * True when the account or organizer address is missing, or the two match ignoring case; it
     * hides RSVP and keeps the calendar link for past events.
     */
    private boolean mOrganizer = false;
    private boolean mEventCancelled = false;
    /**
     * Set from the server event status or the outdated check; each one stops updateConflictsInfo
     * from overwriting the status line.
     */
    private boolean mEventNotFound = false;
    private boolean mEventOutdated = false;
    /**
     * True once the current time is after the invite's end; stays false when the invite has no
     * DTEND because endDate is then null.
     */
    private boolean mEventPassed = false;
    /**
     * Parsed invite start and end, kept for the passed check in bind() and the comparison in
     * outdatedEventCheck().
     */
    private Date startDate = null;
    private Date endDate = null;
    private Context mContext;
    /**
     * Shared sources of conflict and server-event results, looked up by message id; they must be
     * set before bind() and before attachment, since both are used without checks.
     */
    private RIQCalendarConflictsLoaderCallbacks mRIQCalendarConflictsInfoSource;
    private EventInfoLoaderCallbacks mEventInfoSource;

    public RIQConversationMessageInvite(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Resolves the bold font and builds the three reusable status strings before inflation, so
     * onFinishInflate() can apply the font to the RSVP button.
     */
    private void init() {
        mFontPrimaryBold =
                TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_bold));

        sViewCalendarString = new SpannableString(mContext.getString(R.string.msg_invite_view_calendar_label));
        ForegroundColorSpan foregroundColorSpan =
                new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_primary));
        sViewCalendarString.setSpan(foregroundColorSpan, 0, sViewCalendarString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sViewCalendarString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, sViewCalendarString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span makes the whole "view calendar" label tappable; taps reach it only because
        // onFinishInflate() gives the status view a LinkMovementMethod.
        ClickableSpan clickableURL = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                launchCalendar();
            }

            // Suppresses the default link underline so the label relies on its color and bold font
            // alone.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        sViewCalendarString.setSpan(clickableURL, 0, sViewCalendarString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Bold, biscay-colored label used when the conflicts map holds an empty list for this
        // message.
        sNoConflictString = new SpannableString(mContext.getString(R.string.msg_invite_conflict_status_no_conflict));
        sNoConflictString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, sNoConflictString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sNoConflictString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.biscay)), 0, sNoConflictString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Coral label shown by both updaters when their source reports a connection error.
        sNoInternetErrorString = new SpannableString(mContext.getString(R.string.msg_no_internet_connection));
        sNoInternetErrorString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.coral_minus1)), 0, sNoInternetErrorString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setRIQCalendarConflictsInfoSource(RIQCalendarConflictsLoaderCallbacks source) {
        mRIQCalendarConflictsInfoSource = source;
    }

    public void setEventInfoSource(EventInfoLoaderCallbacks source) {
        mEventInfoSource = source;
    }

    /**
     * Looks up child views once after inflation; bind() and the updaters assume these fields are
     * non-null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInviteTitle = (RIQTextView)findViewById(R.id.msg_invite_title);
        mInviteDate = (RIQTextView)findViewById(R.id.msg_invite_date);
        mInviteDescription = (RIQTextView)findViewById(R.id.msg_invite_description);
        mInviteConflictInfo = (RIQTextView)findViewById(R.id.msg_invite_conflict_info);
        mInviteRSVP = (Button)findViewById(R.id.msg_invite_rsvp);
        mProgressBar = (ProgressBar)findViewById(R.id.loading_indicator);
        mInviteConflictErrorIcon = (ImageView)findViewById(R.id.msg_invite_error_icon);
        mInviteRSVP.setOnClickListener(this);
        mInviteRSVP.setTypeface(mFontPrimaryBold);
        mInviteConflictErrorIcon.setOnClickListener(this);
        // Clicks on this view itself reach onClick(), which opens the event only when the clicked
        // view's id is msg_invite_container.
        setOnClickListener(this);
        // Required for the ClickableSpan inside status strings to receive taps; without it the
        // "view calendar" text is inert.
        mInviteConflictInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fills the static parts, then the status line, in a fixed order: time parsing sets the
     * recurring/all-day flags and dates, conflicts use them, the organizer and passed flags
     * follow, and event info runs last so its status text can override the conflict text.
     */
    public void bind(Message message, String inviteInfo, MessageInviteListener messageInviteListener) {
        mMessage = message;
        mMessageInviteListener = messageInviteListener;
        mInviteInfo = new PackedString(inviteInfo);
        mInviteTitle.setText(mInviteInfo.get("TITLE"));

        if (mInviteInfo.get("DESCRIPTION") != null) {
            // Jsoup reduces any HTML description to plain text; formatString then turns literal
            // backslash escapes into spaces or characters.
            String htmlDesc = Jsoup.parse(mInviteInfo.get("DESCRIPTION")).text();
            String formattedDesc = formatString(htmlDesc);
            mInviteDescription.setText(formattedDesc);
        } else {
            mInviteDescription.setVisibility(View.GONE);
        }

        setInviteTimeDescription();

        // While loading, only the spinner shows; the conflicts observer later calls
        // updateConflictsInfo(), which hides it.
        if (mRIQCalendarConflictsInfoSource.isLoading()) {
            showMsgInviteConflictLoadingIndicator(true);
        } else {
            updateConflictsInfo();
        }

        Account account  = Account.getAccountForMessageId(mContext, message.getId());
        String accountName = null;
        if (account != null) {
            accountName = account.getEmailAddress();
        }
        String organizerEmail = mInviteInfo.get("ORGMAIL");

        // Any empty address counts as organizer too, so RSVP is hidden whenever the mailbox or
        // organizer address is unknown.
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(organizerEmail) || organizerEmail.toUpperCase().equals(accountName.toUpperCase())) {
            mOrganizer = true;
            mInviteRSVP.setVisibility(View.GONE);
        } else {
            mInviteRSVP.setVisibility(View.VISIBLE);
        }

        Calendar cal = Calendar.getInstance();
        // Compares now with the invite's end; a later updateEventInfo() uses this flag to show the
        // ended message for one-time events.
        if (endDate != null && cal.getTime().after(endDate)) {
            mEventPassed = true;
        }
        // An event loaded before this bind shows at once; a later load notifies the observer.
        updateEventInfo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.msg_invite_rsvp) {
            mMessageInviteListener.launchResponseOptionBottomSheet(mMessage.uri, mIsRecurringInvite);

        } else if (v.getId() == R.id.msg_invite_container) {
            String uid = mInviteInfo.get("UID");
            openEventInfoActivity(uid);
        }
    }

    /**
     * Converts DTSTART to epoch milliseconds and broadcasts it inside the app; an empty DTSTART
     * sends nothing and a parse failure is only logged.
     */
    private void launchCalendar() {
        String dtStart = mInviteInfo.get("DTSTART");
        try {
            if (!TextUtils.isEmpty(dtStart)) {
                SimpleDateFormat dateFormat;
                // The format is chosen by length: more than 16 characters uses the long format
                // with milliseconds, 9 to 16 the compact format, both read as UTC; 8 or fewer,
                // such as an 8-character date, uses the all-day format in the default zone.
                if (dtStart.length() > 16) {
                    dateFormat = CalendarInviteUtil.getLongDateTimeFormatWithMillis();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else if (dtStart.length() > 8) {
                    dateFormat = CalendarInviteUtil.getCompactDateTimeFormat();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    dateFormat = CalendarInviteUtil.getAllDayDateFormat();
                }

                // Parse the encoded start time and ask the calendar to show it
                long instanceMillis = dateFormat.parse(dtStart).getTime();
                Intent i = new Intent("com.calvovik.android.calendar.VIEW_TIME");
                i.putExtra("start_time", instanceMillis);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            }
        } catch (ParseException e) {
            Log.e("riqConvMessageInvite", "Could not parse event time", e);
        }
    }

    /**
     * Builds the time line from DTSTART, DTEND, RRULE and ALLDAY, and as a side effect stores
     * startDate, endDate and the recurring and all-day flags; with no DTSTART the row hides and
     * the flags keep their prior values.
     */
    private void setInviteTimeDescription() {
        String dtstart = mInviteInfo.get("DTSTART");
        if (TextUtils.isEmpty(dtstart)) {
            mInviteDate.setVisibility(View.GONE);
            return;
        }

        String dtend = mInviteInfo.get("DTEND");
        String rrule = mInviteInfo.get("RRULE");
        String allDay = mInviteInfo.get("ALLDAY");

        try {
            SimpleDateFormat dateFormat;
            // Same length-based choice as launchCalendar(), and DTEND is parsed with the format
            // chosen for DTSTART, so both must share one encoding.
            if (dtstart.length() > 16) {
                dateFormat = CalendarInviteUtil.getLongDateTimeFormatWithMillis();
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (dtstart.length() > 8) {
                dateFormat = CalendarInviteUtil.getCompactDateTimeFormat();
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                dateFormat = CalendarInviteUtil.getAllDayDateFormat();
            }

            String startTime;
            String endTime = null;
            // Times render as 12-hour clock text and are lowercased, for example "02:30 pm"; the
            // date renders as full weekday, month name, day and year in the device locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

            SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE MMMM d, yyyy", Locale.getDefault());
            String startDateString;

            startDate = dateFormat.parse(dtstart);
            startDateString = longDateFormat.format(startDate);
            startTime = timeFormat.format(startDate).toLowerCase();

            if (dtend != null) {
                // A failed DTEND parse jumps to the catch after startDate has already been stored.
                endDate = dateFormat.parse(dtend);
                endTime = timeFormat.format(endDate).toLowerCase();
            }
            String repeatString = null;
            String recurrenceEnd = null;

            if (rrule != null) {
                EventRecurrence recurrence = new EventRecurrence();
                // The rule is given a start in the device's current timezone so the formatter can
                // describe it; getRecurrenceEndString supplies the optional end phrase.
                recurrence.parse(rrule);

                Time date = new Time();
                date.set(startDate.getTime());
                date.timezone = Time.getCurrentTimezone();
                recurrence.setStartDate(date);
                repeatString = EventRecurrenceFormatter.getRepeatString(mContext, getResources(), recurrence, false);

                recurrenceEnd = CalendarInviteUtil.getRecurrenceEndString(mContext, recurrence);
            }
            // Recurring means the formatter produced text, not just that RRULE exists; any
            // non-empty ALLDAY value counts as all-day.
            mIsRecurringInvite = !TextUtils.isEmpty(repeatString);
            mIsAllDayInvite = !TextUtils.isEmpty(allDay);

            String meetingTypeText = null;
            String dateText;

            // Four layouts: all-day recurring uses pattern and start date; all-day uses the date
            // alone; recurring adds start time, and end time when present; a plain meeting gets no
            // type label and reads "start - end, date" or "date start".
            if (mIsRecurringInvite && mIsAllDayInvite) {
                // All-day recurring meeting
                meetingTypeText = mContext.getString(R.string.msg_invite_all_day_recurring_meeting);
                dateText = mContext.getString(R.string.all_day_recurrence_pattern_string, repeatString, startDateString);
            } else if (mIsAllDayInvite) {
                // All day meeting
                meetingTypeText = mContext.getString(R.string.msg_invite_all_day_meeting);
                dateText = startDateString;
            } else if (mIsRecurringInvite) {
                // Recurring meeting
                meetingTypeText = mContext.getString(R.string.msg_invite_recurring_meeting);
                if (endTime == null) {
                    dateText = mContext.getString(R.string.recurrence_pattern_string_no_end_time, repeatString, startTime, startDateString);
                } else {
                    dateText = mContext.getString(R.string.recurrence_pattern_string, repeatString, startTime, endTime, startDateString);
                }
            } else {
                // Normal meeting
                if (endTime == null) {
                    dateText = startDateString + " " + startTime;
                }else {
                    dateText = startTime + " - " + endTime + ", " + startDateString;
                }
            }

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // The type label is drawn in marigold and separated from the date by " - "; plain
            // meetings skip it.
            if (meetingTypeText != null) {
                SpannableString meetingTypeSpannableText = new SpannableString(meetingTypeText);
                meetingTypeSpannableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.marigold_1)), 0, meetingTypeSpannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(meetingTypeSpannableText);
                builder.append(" - ");
            }
            builder.append(dateText);
            // The recurrence end phrase, when present, trails the date text after a single space.
            if (recurrenceEnd != null) {
                builder.append(" ").append(recurrenceEnd);
            }

            mInviteDate.setText(builder);
            mInviteDate.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            mInviteDate.setVisibility(View.GONE);
            Log.d("riqConvMessageInvite", "Error getting date string", e);
        }
    }

    /**
     * Scans for backslash escapes: \n, \r and \t become one space per run, any other escaped
     * character is kept without its backslash, and a trailing lone backslash stays. Example:
     * "a\n\n\tb" gives "a b", and "x\,y" gives "x,y".
     */
    private String formatString(String string) {
        StringBuilder sb = new StringBuilder();
        boolean needSpace = false;
        for (int i = 0; i < string.length(); i++) {
            char currentChar = string.charAt(i);
            if (currentChar == '\\' && i + 1 < string.length()) {
                i++;
                char nextChar = string.charAt(i);
                switch (nextChar) {
                    case 'n':
                    case 'r':
                    case 't': {
                        // needSpace collapses consecutive whitespace escapes into one space; any
                        // ordinary character resets it.
                        if (!needSpace) {
                            sb.append(' ');
                            needSpace = true;
                        }
                        break;
                    }
                    default : {
                        sb.append(nextChar);
                        break;
                    }
                }
            } else {
                needSpace = false;
                sb.append(currentChar);
            }
        }
        return sb.toString();
    }

    /**
     * Observers are registered only while attached, so source changes reach the view only between
     * attach and detach; each register must be paired with the unregister below.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRIQCalendarConflictsInfoSource.registerObserver(mConflictInfoObserver);
        mEventInfoSource.registerObserver(mEventInfoObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRIQCalendarConflictsInfoSource.unregisterObserver(mConflictInfoObserver);
        mEventInfoSource.unregisterObserver(mEventInfoObserver);
    }

    private final DataSetObserver mConflictInfoObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateConflictsInfo();
        }
    };

    private final DataSetObserver mEventInfoObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEventInfo();
        }
    };

    /**
     * Builds a status line from one message with optional bold font and color, optionally followed
     * by " - " and the view-calendar link.
     */
    private void updateConflictString(String conflictStatus, Integer colorResource,
            boolean viewCalendarCTA, boolean boldtypeface) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString statusString = new SpannableString(conflictStatus);
        if (boldtypeface) {
            statusString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (colorResource != null) {
            statusString.setSpan(new ForegroundColorSpan(
                    ContextCompat.getColor(mContext, colorResource)), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannableStringBuilder.append(statusString);

        if (viewCalendarCTA) {
            spannableStringBuilder.append(" - ");
            spannableStringBuilder.append(sViewCalendarString);
        }
        mInviteConflictInfo.setText(spannableStringBuilder);
    }

    /**
     * Applies the server-side event state for this message: a connection error disables RSVP in
     * grey; otherwise, if an event exists, its status decides the text. A "canceled" status shows
     * the cancelled text and "not found" shows red bold text without the link; both hide RSVP. For
     * a non-organizer, a time-bound event is checked for changes, and a one-time invite that has
     * passed shows the ended text with the link.
     */
    private void updateEventInfo() {
        if (mEventInfoSource.getResultStatus(mMessage.id) == EventInfoLoader.INTERNET_CONNECTION_ERROR) {
            mInviteConflictErrorIcon.setVisibility(VISIBLE);
            mInviteConflictInfo.setText(sNoInternetErrorString);
            mInviteRSVP.setEnabled(false);
            mInviteRSVP.setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
        } else if (mEventInfoSource.getCalendarEvent(mMessage.id) != null){
            CalendarEvent calendarEvent = mEventInfoSource.getCalendarEvent(mMessage.id);
            // An event with a null status changes nothing, leaving whatever updateConflictsInfo
            // wrote.
            if (calendarEvent.mStatus != null) {
                if (calendarEvent.mStatus.equals("canceled")) {
                    mEventCancelled = true;
                    mInviteRSVP.setVisibility(View.GONE);
                    mInviteConflictInfo.setText(mContext.getString(R.string.canceled_event_invite));

                } else if (calendarEvent.mStatus.equals("not found")) {
                    mEventNotFound = true;
                    mInviteRSVP.setVisibility(View.GONE);
                    updateConflictString(mContext.getString(R.string.server_event_unavailable), R.color.red, false, true);

                } else if (!mOrganizer) {
                    if (calendarEvent.mTimeBound) {
                        outdatedEventCheck(calendarEvent);
                    }
                    if (!mEventOutdated && mEventPassed) {
                        if (!mIsRecurringInvite) {
                            updateConflictString(mContext.getString(R.string.ended_event_invite), null, true, false);
                            mInviteRSVP.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * For one-time invites with both dates parsed, compares them to the server event's dates to
     * the millisecond; any difference marks the invite outdated, hides RSVP and shows the
     * updated-event text.
     */
    private void outdatedEventCheck(CalendarEvent calendarEvent) {
        // if the invite is about a recurring event, we skip the update check
        if (mIsRecurringInvite) {
            return;
        }
        if (startDate != null && endDate != null) {
            if (!startDate.equals(calendarEvent.mStartDate) || !endDate.equals(calendarEvent.mEndDate)) {
                mEventOutdated = true;
                mInviteRSVP.setVisibility(View.GONE);
                mInviteConflictInfo.setText(mContext.getString(R.string.updated_event_invite));
            }
        }
    }

    /**
     * Hides the spinner, then either shows the connection error and disables RSVP, or re-enables
     * RSVP and, for a valid invite, writes the conflict summary; the status view is made visible
     * in every case.
     */
    private void updateConflictsInfo() {
        mProgressBar.setVisibility(GONE);
        if (mRIQCalendarConflictsInfoSource.getResultStatus() == RIQCalendarConflictsLoader.INTERNET_CONNECTION_ERROR) {
            mInviteConflictErrorIcon.setVisibility(VISIBLE);
            mInviteConflictInfo.setText(sNoInternetErrorString);
            mInviteRSVP.setEnabled(false);
            mInviteRSVP.setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));

        } else {
            mInviteConflictErrorIcon.setVisibility(GONE);
            mInviteRSVP.setEnabled(true);
            mInviteRSVP.setTextColor(ContextCompat.getColor(mContext, R.color.color_primary));

            // Conflicts are only checked for one-time, timed events that have not passed.
            if (!mEventNotFound && !mEventCancelled && !mEventOutdated) {
                // All-day, recurring or passed invites skip conflict checking. They show only the
                // calendar link unless the invite is a passed one-time invite for a non-organizer,
                // where updateEventInfo's ended text is left in place.
                if (mIsAllDayInvite || mIsRecurringInvite || mEventPassed) {
                    if (!mEventPassed || mIsRecurringInvite || mOrganizer) {
                        mInviteConflictInfo.setText(sViewCalendarString);
                    }
                } else {
                    SpannableStringBuilder conflictString = new SpannableStringBuilder();
                    // A message missing from the map shows only the link. An empty list shows "no
                    // conflict" and the link. One conflict shows the plural count and, if present,
                    // that event's title. Several, say 3, show the count string for 3 and the
                    // link.
                    if (mRIQCalendarConflictsInfoSource.getInviteConflictsMap().containsKey(mMessage.id)) {
                        List<EventConflictDTO> eventConflicts = mRIQCalendarConflictsInfoSource.getInviteConflictsMap().get(mMessage.id);
                        if (eventConflicts.size() == 0) {
                            conflictString.append(sNoConflictString).append(" ").append(sViewCalendarString);

                        } else if (eventConflicts.size() == 1) {
                            SpannableString statusString = new SpannableString(mContext.getResources().getQuantityString(
                                    R.plurals.msg_invite_conflict_status, eventConflicts.size(), eventConflicts.size()));
                            statusString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            statusString.setSpan(new ForegroundColorSpan(
                                    ContextCompat.getColor(mContext, R.color.marigold_1)), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            conflictString.append(statusString).append(" ");

                            if (!TextUtils.isEmpty(eventConflicts.get(0).mEventTitle)) {
                                conflictString.append(eventConflicts.get(0).mEventTitle).append(" - ");
                            }
                            conflictString.append(sViewCalendarString);

                        } else {
                            SpannableString statusString = new SpannableString(mContext.getResources().getQuantityString(
                                    R.plurals.msg_invite_conflict_status, eventConflicts.size(), eventConflicts.size()));
                            statusString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            statusString.setSpan(new ForegroundColorSpan(
                                    ContextCompat.getColor(mContext, R.color.marigold_1)), 0, statusString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            conflictString.append(statusString).append(" ").append(sViewCalendarString);
                        }
                    } else {
                        conflictString.append(sViewCalendarString);
                    }
                    mInviteConflictInfo.setText(conflictString);
                }
            }
        }
        mInviteConflictInfo.setVisibility(VISIBLE);
    }

    /**
     * Only shows or hides the spinner; updateConflictsInfo() hides it again when results arrive.
     */
    private void showMsgInviteConflictLoadingIndicator(boolean show) {
        mProgressBar.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Turns the invite UID into a Calendar provider selection and hands it to the listener. If the
     * UID, parsed as a URI, has an eid query parameter, that value is Base64-decoded and its first
     * space-separated token is prefix-matched against _SYNC_ID, excluding events whose DTEND is
     * "0". Otherwise the raw UID must equal SYNC_DATA2, SYNC_DATA1 or _SYNC_ID.
     */
    private void openEventInfoActivity(String invitationUID) {
        String[] selectionArgs;
        String selection;
        String dtend = "0";
        Uri mInviteUri = Uri.parse(invitationUID);

        String eid = mInviteUri.getQueryParameter("eid");
        if (eid != null) {
            // Decode Base64 encoded string.
            byte[] data = Base64.decode(eid, Base64.DEFAULT);
            String eidDecoded = new String(data);
            invitationUID = eidDecoded.split(" ")[0];
            // The "|| '%'" appends a wildcard to the bound token in SQL, making LIKE a prefix
            // match on the sync id.
            selection = CalendarContract.Events._SYNC_ID + " LIKE ? || '%' AND " + CalendarContract.Events.DTEND + " != ? ";
            selectionArgs = new String[]{invitationUID, dtend};
        } else {
            selection = CalendarContract.Events.SYNC_DATA2 + " = ? OR " + CalendarContract.Events.SYNC_DATA1 + " = ? OR " + CalendarContract.Events._SYNC_ID + "= ?";
            selectionArgs = new String[]{invitationUID, invitationUID, invitationUID};
        }
        mMessageInviteListener.launchEventInfoActivity(selection, selectionArgs);
    }

    /**
     * Host callbacks: one opens RSVP choices for a message, the other opens event details for a
     * provider selection and its arguments.
     */
    interface MessageInviteListener {
        void launchResponseOptionBottomSheet(Uri messageUri, boolean isRecurringMeetingInvite);
        void launchEventInfoActivity(String eventSelection, String[] selectionArgs);
    }
}
