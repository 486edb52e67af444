/*
 * Exposes native navigation and action methods to React Native JavaScript. Each @ReactMethod reads
 * whichever activity is current, turns bridge maps and arrays into Android values and model
 * objects, and then starts an activity, shows a fragment or calls into MainActivity or
 * ReactNativeHostActivity. React methods run off the UI thread, so screen changes are posted with
 * runOnUiThread. Content-provider lookups run on the AppExecutors disk-IO executor first and then
 * hop back to the UI thread. Callbacks receive null on success or an error string. Behaviour
 * depends entirely on which activity is current at call time, since the only fields are constants.
 */
package com.salesforce.chatter.reactnative;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.calendar.alerts.AlertUtils;
import com.android.calendar.event.ConferenceCallListActivity;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.SalesforceAddPrimaryRecordFragment;
import com.android.calendar.event.model.AccessCodeItem;
import com.android.calendar.event.model.AttendeeInfo;
import com.android.calendar.event.model.ConferenceCallItem;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.MessageCursor;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.network.JSONParseUtil;
import com.calvovik.android.salesforce.SalesforceTaskFragment;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.salesforce.TaskFields;
import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;
import com.calvovik.android.utils.LocationUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Bridge module whose methods are called by name from JavaScript rather than from Java.
 */
@SuppressWarnings("unused")
public class InboxNavigationReactBridge extends ReactContextBaseJavaModule
{
    /**
     * Doubles as the module name returned by getName, so JavaScript reaches this module under this
     * string.
     */
    private static final String TAG = "InboxNavigationReactBridge";

    /**
     * Keys read from the conference-call map in showMoreConferenceCallNumbers; the values must
     * match what the JavaScript side sends.
     */
    private static final String ACCESS_CODES_KEY = "accessCodes";
    private static final String DIAL_IN_NUMBERS_KEY = "dialInNumbers";

    public InboxNavigationReactBridge(ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    /**
     * React Native registers the module under this name, so changing TAG also changes the name
     * JavaScript must use.
     */
    @Override
    public String getName()
    {
        return TAG;
    }

    /**
     * Pushes a named React Native screen onto the host activity. Nothing happens unless the
     * current activity is a ReactNativeHostActivity.
     */
    @ReactMethod
    public void push(final String name, ReadableMap propMap, ReadableMap navigationParamsMap)
    {
        final ReactNativeHostActivity reactHostActivity = getReactHostActivity();
        // Both maps are converted to Bundles on the calling thread, before the UI-thread hop, so
        // the Runnable only captures final Bundles.
        final Bundle props = Arguments.toBundle(propMap);
        final Bundle navigationParams = Arguments.toBundle(navigationParamsMap);
        if (reactHostActivity != null) {
            reactHostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    reactHostActivity.showReactNativeView(name, null, 0, props, navigationParams, true);
                }
            });
        }
    }

    /**
     * Opens a blank event editor. The call is dropped when no activity is current.
     */
    @ReactMethod
    public void createCalendarEvent()
    {
        if (getCurrentActivity() != null) {
            Intent intent = new Intent(getCurrentActivity(), EditEventActivity.class);
            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Only acts when MainActivity is in front; showTomorrow is forwarded unchanged to choose the
     * agenda day.
     */
    @ReactMethod
    public void openCalendarAgendaView(final boolean showTomorrow)
    {
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.showAgendaFragmentFromReact(showTomorrow);
                }
            });
        }
    }

    /**
     * Opens the event detail screen, attaching the parsed primary record as the "primary_record"
     * extra.
     */
    @ReactMethod
    public void openCalendarEventInfo(String eventId,
                                      String calendarId,
                                      int eventStartTimeInS,
                                      int eventEndTimeInS,
                                      boolean shouldHighlightInAgenda,
                                      ReadableMap primaryRecordInfoMap)
    {
        if (getCurrentActivity() != null) {
            // eventId arrives as a decimal string and must parse as a long, otherwise parseLong
            // throws.
            long eventIdLong = Long.parseLong(eventId);
            // The cast to long happens before multiplying, so the product cannot overflow int. For
            // example, 1,700,000,000 s becomes 1,700,000,000,000 ms, which is far beyond the int
            // range.
            long startTimeInMs = (long)eventStartTimeInS * 1000;
            long endTimeInMs = (long)eventEndTimeInS * 1000;
            Intent intent = AlertUtils.buildEventViewIntent(getCurrentActivity(), eventIdLong, startTimeInMs, endTimeInMs);
            SalesforceRecordInfo primaryRecordInfo = SalesforceRecordInfo.parseRecordInfoFromReadableMap(primaryRecordInfoMap);
            intent.putExtra("primary_record", primaryRecordInfo);
            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Hands the free-text address to LocationUtil as a location query; ignored without a current
     * activity.
     */
    @ReactMethod
    public void getDirectionsToLocation(String address)
    {
        if (getCurrentActivity() != null) {
            LocationUtil.launchLocationForQuery(getCurrentActivity(), address);
        }
    }

    /**
     * Records the call in preferences before dialling so the app can later tie the call to a
     * contact.
     */
    @ReactMethod
    public void joinByPhone(String phoneNumber, String code)
    {
        if (getCurrentActivity() != null) {

            // The contact email is only known when the caller is an
            // InboxReactNativeFragmentActivity; otherwise null is stored as the contact.
            String logContactEmail = null;
            if (getCurrentActivity() instanceof InboxReactNativeFragmentActivity) {
                InboxReactNativeFragmentActivity fragmentActivity = (InboxReactNativeFragmentActivity) getCurrentActivity();
                logContactEmail = fragmentActivity.getContactEmail();
            }

            RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(getCurrentActivity());
            // Saves the contact, the current wall-clock time in ms and the number as the last
            // logged call, then dials with the optional access code.
            prefs.setLastLogCall(logContactEmail, System.currentTimeMillis(), phoneNumber);
            PhoneUtil.attemptToDialPhoneNumber(getCurrentActivity(), phoneNumber, code);
        }
    }

    /**
     * Logs the click, then opens the conference URL through a plain ACTION_VIEW intent so any app
     * that handles the link can take it.
     */
    @ReactMethod
    public void joinByURL(String conferenceUrl)
    {
        if (getCurrentActivity() != null) {
            TrackingClient.logClick("conference_url", TAG);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(conferenceUrl));
            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Builds a compose screen from a map with optional "subject" and "addresses" keys. A null
     * account is passed, and the activity may be null here.
     */
    @ReactMethod
    public void composeEmail(ReadableMap emailInfo)
    {
        String subject = ReactBridgeHelper.getString(emailInfo, "subject");
        String addresses = null;
        // Addresses are optional. When present they are joined with commas, e.g. ["a","b"] becomes
        // "a,b"; when absent, null is passed.
        if (emailInfo.hasKey("addresses")) {
            addresses = TextUtils.join(",", emailInfo.getArray("addresses").toArrayList());
        }
        RIQComposeActivity.compose(getCurrentActivity(), null, addresses, subject);
    }

    /**
     * Shows a conversation in MainActivity. messageId must be a decimal string and is parsed on
     * the UI thread; requestedAccountId is not read.
     */
    @ReactMethod
    public void openEmail(final String messageId, String requestedAccountId)
    {
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.showConversation(Long.parseLong(messageId));
                }
            });
        }
    }

    /**
     * href is parsed as a Uri and handed to SalesforceUtil to open the record; nothing happens
     * without an activity.
     */
    @ReactMethod
    public void handleOpenRecordInS1(String href)
    {
        if (getCurrentActivity() != null) {
            Uri s1Url = Uri.parse(href);
            SalesforceUtil.launchSalesforceActivity(getCurrentActivity(), s1Url);
        }
    }

    /**
     * Reuses createFollowUpEvent with only record info. Calendar id "-1" parses to -1L, and title,
     * location and attendees stay null.
     */
    @ReactMethod
    public void createEventWithRecordId(ReadableMap recordInfo)
    {
        createFollowUpEvent(null, "-1", null, null, null, recordInfo);
    }

    /**
     * Parses the primary record and any attendees, then launches the follow-up event editor
     * directly on the current activity.
     */
    @ReactMethod
    public void createFollowUpEvent(String description,
                                    String calendarId,
                                    String title,
                                    String location,
                                    ReadableArray attendees,
                                    ReadableMap primaryRecordInfo)
    {
        SalesforceRecordInfo recordInfo = SalesforceRecordInfo.parseRecordInfoFromReadableMap(primaryRecordInfo);
        // The attendee list stays null when the array is null or empty. It can still end up empty
        // if every entry fails to parse.
        ArrayList<AttendeeInfo> arrayList = null;
        if( null!=attendees && attendees.size()>0) {
            arrayList = new ArrayList<>();

            for (int i=0; i<attendees.size(); i++) {
                AttendeeInfo attendeeInfo = AttendeeInfo.parseAttendeeInfoFromReadableMap(attendees.getMap(i));

                // Entries the parser rejects (null) are skipped rather than added.
                if( null!=attendeeInfo) {
                    arrayList.add(attendeeInfo);
                }
            }
        }
        // calendarId must be a numeric string. The editor is launched without checking
        // getCurrentActivity for null.
        EditEventActivity.launchEditEventForFollowUp(getCurrentActivity(),
                Long.parseLong(calendarId), title, location, arrayList, recordInfo, true, null, 0);
    }

    /**
     * Shows a task detail fragment inside the host activity's content area; empty or null ids are
     * ignored.
     */
    @ReactMethod
    public void openTaskView(String taskId)
    {
        if (!TextUtils.isEmpty(taskId)) {
            ReactNativeHostActivity hostActivity = getReactHostActivity();
            // The fragment is created before the host check, so it is discarded when no host
            // activity or controller exists.
            SalesforceTaskFragment fragment = SalesforceTaskFragment.newInstance(taskId);
            if (hostActivity != null) {
                // A missing fragment controller is only logged; the task view is not shown.
                if (hostActivity.getFragmentController() != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            hostActivity.getFragmentController().showContentFragment(fragment, true, -1);
                        }
                    });
                } else {
                    Log.e(TAG, "openTaskView: Get fragment controller is null");
                }
            }
        }
    }

    /**
     * Runs an email suggested-action: it loads the message and the insight from the provider, then
     * hands both to MainActivity. The callback gets an error string on failure and null after the
     * action runs.
     */
    @ReactMethod
    public void handleEmailInsightAction(
            final String insightId,
            final String messageId,
            ReadableMap actionJson,
            final Callback callback
    )
    {
        String actionType = ReactBridgeHelper.getString(actionJson, "actionType");
        String metadata = ReactBridgeHelper.getString(actionJson, "metadata");
        boolean completesInsight = actionJson.getBoolean("completesInsight");
        final EmailContent.InsightAction action = new EmailContent.InsightAction(insightId, actionType, metadata, completesInsight);

        // Unknown types map to null, and the callback reports them at once without touching the
        // database.
        Integer actionId = getEmailActionId(action.getActionType());

        if (actionId == null) {
            callback.invoke("Unknown action type");
            return;
        }

        final int actionIdInt = actionId;
        // Builds EmailContent.CONTENT_URI/uimessage/<messageId> so the query returns the UI
        // projection of that one message.
        final Uri.Builder builder = EmailContent.CONTENT_URI.buildUpon();
        builder.appendPath("uimessage");
        builder.appendPath(messageId);
        final Uri messageUri = builder.build();

        // The provider queries run on the disk-IO executor to keep them off the UI thread.
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            public void run() {

                Message message = null;
                // try-with-resources closes the cursor on every return path, including the early
                // error returns below.
                try (Cursor c = getReactApplicationContext().getContentResolver().query(messageUri, UIProvider.MESSAGE_PROJECTION, null, null, null)) {
                    if (c != null) {
                        MessageCursor cursor = new MessageCursor(c);
                        if (cursor.moveToFirst()) {
                            message = cursor.getMessage();
                        }
                    }
                    // A null cursor and an empty cursor both leave message null and end with this
                    // error.
                    if (message == null) {
                        callback.invoke("Error loading message");
                        return;
                    }
                    // insightId must be a decimal string; it is parsed and used as the row id in
                    // the insight table.
                    final EmailContent.Insight insight = EmailContent.restoreContentWithId(getReactApplicationContext(),
                            EmailContent.Insight.class, EmailContent.Insight.CONTENT_URI,
                            EmailContent.Insight.CONTENT_PROJECTION, Long.parseLong(insightId));
                    if (insight == null) {
                        callback.invoke("Error loading insight");
                        return;
                    }
                    // The action is only dispatched when MainActivity is current; with any other
                    // activity the callback is not called.
                    final MainActivity mainActivity = getMainActivity();
                    if (mainActivity != null) {
                        final Message messageFinal = message;
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mainActivity.onSuggestedActionButtonClick(actionIdInt, messageFinal, insight, action);
                                // The cast to Object passes a single null argument instead of a
                                // null varargs array.
                                callback.invoke((Object)null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs a calendar suggested-action chosen by actionType. Start and end arrive as seconds in
     * doubles and are scaled to ms as needed.
     */
    @ReactMethod
    public void handleCalendarInsightAction(
            final String eventId,
            final String calendarId,
            double eventStartTimeInSeconds,
            double eventEndTimeInSeconds,
            boolean allDay,
            ReadableMap actionJson,
            ReadableMap emailDataJson,
            final Callback callback
    )
    {
        // Falls back to "" so the switch always has a string; an unmatched value reaches the
        // default branch.
        String actionType = ReactBridgeHelper.getString(actionJson, "actionType", "");
        String metadata = ReactBridgeHelper.getString(actionJson, "metadata");

        switch (actionType) {
            // Opens the event editor, passing the fields the metadata marks as missing, if any
            // parsed.
            case CalendarActionTypes.EDIT_EVENT_WITH_MISSING_INFO:
                MissingFieldsMetadata missingFieldsMetadata = (MissingFieldsMetadata) JSONParseUtil.stringToObject(metadata, MissingFieldsMetadata.class);

                // Seconds become ms by multiplying by 1000.0 and truncating, e.g. 1.5 s gives 1500
                // ms. eventId and calendarId must be numeric strings.
                Intent intent = generateEditEventIntent(getReactApplicationContext(), Long.parseLong(eventId),
                        Long.parseLong(calendarId), (long)(eventStartTimeInSeconds*1000.0), (long)(eventEndTimeInSeconds*1000.0),
                        missingFieldsMetadata != null ? missingFieldsMetadata.missingFields : null);
                // The intent is built from the application context but started from the current
                // activity; without one, an error is reported.
                if (getCurrentActivity() != null) {
                    getCurrentActivity().startActivity(intent);
                    callback.invoke((Object)null);
                } else {
                    callback.invoke("Error launching edit event");
                }
                break;
            // Composes an email to the guests who have not responded, sent from the account that
            // owns the event.
            case CalendarActionTypes.EMAIL_PENDING_GUESTS:
                PendingAttendeeMetadata pendingAttendeeMetadata = (PendingAttendeeMetadata) JSONParseUtil.stringToObject(metadata, PendingAttendeeMetadata.class);
                // The To: string is built on the calling thread; it is null when the metadata
                // fails to parse.
                final String toAttendees = pendingAttendeeMetadata != null ? generateAttendeeToString(pendingAttendeeMetadata.pendingAttendees) : null;

                AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
                    public void run() {
                        String subject = null;
                        String ownerAccount = null;
                        // Looks up the event's title, used as the subject, and its owner account
                        // by _id on the disk-IO thread.
                        try (Cursor cursor = getReactApplicationContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.OWNER_ACCOUNT}, "_id=?", new String[]{eventId}, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                subject = cursor.getString(0);
                                ownerAccount = cursor.getString(1);
                            }
                        }
                        com.android.mail.providers.Account account = null;
                        // The owner address selects a local email account. The mail-provider
                        // account is then read through EmailContent.CONTENT_URI/uiaccount/<id> and
                        // built from its cursor.
                        if (!TextUtils.isEmpty(ownerAccount)) {
                            Account acc = Account.restoreAccountWithAddress(getReactApplicationContext(), ownerAccount);
                            if (acc != null) {
                                Uri.Builder builder = EmailContent.CONTENT_URI.buildUpon();
                                builder.appendPath("uiaccount");
                                builder.appendPath(String.valueOf(acc.getId()));
                                final Uri accountUri = builder.build();
                                try  (Cursor c = getReactApplicationContext().getContentResolver().query(accountUri, UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
                                    if (c != null && c.moveToFirst()) {
                                        account = com.android.mail.providers.Account.builder()
                                            .buildFrom(c);
                                    }
                                }
                            }
                        }
                        // Without a resolved account no mail is composed and the callback reports
                        // the failure.
                        if (account != null) {
                            RIQComposeActivity.compose(getCurrentActivity(), account, toAttendees, subject);
                            callback.invoke((Object)null);
                        } else {
                            callback.invoke("Error loading email account");
                        }
                    }
                });
                break;
            // Opens a follow-up event editor prefilled from metadata; nothing opens and no
            // callback is sent if parsing fails.
            case CalendarActionTypes.ADD_FOLLOW_UP_EVENT:
                EventMetadata eventMetadata = (EventMetadata) JSONParseUtil.stringToObject(metadata, EventMetadata.class);
                if (eventMetadata != null) {
                    // The new title is the follow_up_email_title resource text followed by the
                    // original title. The original title and the start time in ms are also passed
                    // on.
                    EditEventActivity.launchEditEventForFollowUp(getCurrentActivity(),
                            Long.parseLong(eventMetadata.calendarId), getReactApplicationContext().getString(R.string.follow_up_email_title) + eventMetadata.title,
                            eventMetadata.eventLocation, eventMetadata.attendees, null, true, eventMetadata.title, (long)(eventStartTimeInSeconds*1000.0));
                }
                break;
            // Starts a follow-up task prefilled with the meeting title and the attendees' emails.
            case CalendarActionTypes.ADD_FOLLOW_UP_TASK:
                EventMetadata eventMetadataForTask = (EventMetadata) JSONParseUtil.stringToObject(metadata, EventMetadata.class);
                // A missing metadata object gives an empty subject, and attendees without an email
                // are left out.
                String subjectForTask = eventMetadataForTask != null ? eventMetadataForTask.title : "";
                ArrayList<String> attendeeList = new ArrayList<>();
                if (eventMetadataForTask != null && eventMetadataForTask.attendees != null) {
                    for (AttendeeInfo info : eventMetadataForTask.attendees) {
                        if (info.email != null) {
                            attendeeList.add(info.email);
                        }
                    }
                }
                // Any current activity serves as the context. createFollowUpTaskForEvent uses this
                // context directly.
                Activity currentActivityForTask = getCurrentActivity();
                if (currentActivityForTask != null) {
                    createFollowUpTaskForEvent(currentActivityForTask, attendeeList, subjectForTask, null, (long)(eventStartTimeInSeconds*1000.0));
                }
                break;
            // Unknown action types are logged and reported through the callback.
            default:
                Log.e(TAG, "Unknown action type: " + actionType);
                callback.invoke("Unknown action type");
        }
    }

    /**
     * Shows a bottom sheet listing conference access codes, each carrying the same dial-in number.
     */
    @ReactMethod
    public void showAccessCodesWithDialInNumber(ReadableArray accessCodes, String dialInNumber)
    {
        final ArrayList<AccessCodeItem> accessCodeItems = new ArrayList<>();
        if (accessCodes != null) {
            for (int i=0; i<accessCodes.size(); i++) {
                AccessCodeItem accessCodeItem = AccessCodeItem.parseAccessCodeItemFromReadableMap(accessCodes.getMap(i));
                if (null!=accessCodeItem) {
                    accessCodeItems.add(accessCodeItem);
                }
            }
        }

        // Builds one sheet item per parsed code, in list order; the loop index j is passed into
        // each item.
        final ArrayList<BottomSheetItem> bottomSheetItems = new ArrayList<>();
        for (int j=0; j<accessCodeItems.size(); j++) {
            int iconId;
            // Only the exact type "HOST" gets the single-person icon; every other type, including
            // null, gets the group icon.
            if (TextUtils.equals(accessCodeItems.get(j).getType(), "HOST")) {
                iconId = R.drawable.ic_person_24dp;
            } else {
                iconId = R.drawable.ic_people_24dp;
            }

            BottomSheetItem bottomSheetItem = new BottomSheetItem(accessCodeItems.get(j).getType(), accessCodeItems.get(j).getAccessCode(),
                    iconId, 0, false, j, dialInNumber);
            bottomSheetItems.add(bottomSheetItem);
        }

        // The sheet is only shown when MainActivity is current; both lists are prepared
        // regardless.
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.showAccessCodeBottomSheetFromReact(accessCodeItems, bottomSheetItems);
                }
            });
        }
    }

    /**
     * Opens the full conference-call list built from the "dialInNumbers" and "accessCodes" arrays
     * in the map.
     */
    @ReactMethod
    public void showMoreConferenceCallNumbers(ReadableMap conferenceCallInfo)
    {
        // A null map ends the call early, while a missing array just leaves its list empty.
        if (null == conferenceCallInfo) {
            return;
        }

        ReadableArray dialInNumbers = conferenceCallInfo.getArray(DIAL_IN_NUMBERS_KEY);
        ReadableArray accessCodes = conferenceCallInfo.getArray(ACCESS_CODES_KEY);

        final ArrayList<ConferenceCallItem> conferenceCallItems = new ArrayList<>();
        final ArrayList<AccessCodeItem> accessCodeItems = new ArrayList<>();

        if (dialInNumbers != null) {
            for (int i=0; i<dialInNumbers.size(); i++) {
                ConferenceCallItem conferenceCallItem = ConferenceCallItem.parseConferenceCallItemFromReadableMap(dialInNumbers.getMap(i));
                if (null!=conferenceCallItem) {
                    conferenceCallItems.add(conferenceCallItem);
                }
            }
        }

        if (accessCodes != null) {
            for (int j=0; j<accessCodes.size(); j++) {
                AccessCodeItem accessCodeItem = AccessCodeItem.parseAccessCodeItemFromReadableMap(accessCodes.getMap(j));
                if (null!=accessCodeItem) {
                    accessCodeItems.add(accessCodeItem);
                }
            }
        }

        // ConferenceCallListActivity is started only when an activity is available to launch from.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            ConferenceCallListActivity.start(activity, conferenceCallItems, accessCodeItems);
        }
    }

    /**
     * Opens the task-creation screen tied to the given record, with the signed-in account's
     * address as the only email.
     */
    @ReactMethod
    public void createTaskWithRelatedId(String relatedID, String relatedName, String relatedType)
    {
        SalesforceRecordInfo salesforceRecordInfo = new SalesforceRecordInfo(relatedType, relatedID, relatedName);
        // The single-element list is copied into an ArrayList because startAddRecords takes an
        // ArrayList.
        ArrayList<String> emails = new ArrayList<>(Collections.singletonList(RIQAccount.getEMailAddress(getCurrentActivity())));
        Calendar dueDate = TaskFields.defaultDueDate();

        // "Lead" and "Contact" records go in TaskFields' fifth argument, every other type in the
        // fourth. The match is exact and case-sensitive.
        if (relatedType.equals("Lead") || relatedType.equals("Contact")) {
            SalesforceCreateRecordActivity.startAddRecords(getCurrentActivity(), emails, 5
                    , new TaskFields(null, null, dueDate, null, salesforceRecordInfo));
        } else {
            SalesforceCreateRecordActivity.startAddRecords(getCurrentActivity(), emails, 5
                    , new TaskFields(null, null, dueDate, salesforceRecordInfo, null));
        }
    }

    /**
     * Collects non-empty attendee emails from the array, parses the record and delegates to the
     * private overload with a date of 0.
     */
    @ReactMethod
    public void createFollowUpTaskForEvent(String subject, ReadableArray attendeeListMap, ReadableMap primaryRecordInfo)
    {
        ArrayList<String> attendees = new ArrayList<>();
        for (int i=0; i<attendeeListMap.size(); i++) {
            ReadableMap attendee = attendeeListMap.getMap(i);
            String email = ReactBridgeHelper.getString(attendee, "email");
            if (!TextUtils.isEmpty(email)) {
                attendees.add(email);
            }
        }

        SalesforceRecordInfo recordInfo = SalesforceRecordInfo.parseRecordInfoFromReadableMap(primaryRecordInfo);
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // The task screen is only opened when an activity is current.
            createFollowUpTaskForEvent(currentActivity, attendees, subject, recordInfo, 0);
        }
    }

    /**
     * Shared by the calendar-insight path and the React method. It formats the task title, then
     * starts the record activity with the subject and the date passed as dateForm.
     */
    private void createFollowUpTaskForEvent(Context context,
                                            ArrayList<String>  attendees,
                                            String subject,
                                            SalesforceRecordInfo recordInfo,
                                            long dateForm) {
        // A null subject is replaced with "", so the formatted title and the later subject
        // argument are never null.
        if (subject == null) {
            subject = "";
        }

        // The subject is inserted into the follow_up_meeting_title resource string to form the
        // task title.
        String followUpMeetingTitle = context.getString(R.string.follow_up_meeting_title, subject);
        SalesforceCreateRecordActivity.startAddRecords(context, attendees,
                5, new TaskFields(followUpMeetingTitle, null,
                        TaskFields.defaultDueDate(), recordInfo, null), subject, dateForm);
    }

    /**
     * Reads the event row on the disk-IO thread, then shows the add-primary-record fragment on
     * MainActivity with the event details.
     */
    @ReactMethod
    public void addPrimaryRecordForEvent(String eventId,
                                         String remoteId,
                                         String description,
                                         String location,
                                         ReadableArray attendeeListMap,
                                         double eventStartTimeInMilliS,
                                         double eventEndTimeInMilliS)
    {
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                boolean allDay = false;
                String dbDescription = "";
                String title = "";
                String dbOwner = "";
                Uri queryUrl = CalendarContract.Events.CONTENT_URI;
                // eventId must be a decimal string; it is appended to the Events URI to query that
                // single row.
                long eventIdLong = Long.valueOf(eventId);
                queryUrl = ContentUris.withAppendedId(queryUrl, eventIdLong);
                String[] projection = new String[]{
                        CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ALL_DAY, CalendarContract.Events.OWNER_ACCOUNT
                };
                try (Cursor cursor = getReactApplicationContext().getContentResolver().query(queryUrl, projection, null, null, null)) {
                    // The fragment is only shown when the event row was found
                    if (cursor != null && cursor.moveToFirst()) {
                        // Columns are found by name, so the order of the projection array does not
                        // matter.
                        int index = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
                        dbDescription = cursor.getString(index);
                        // ALL_DAY is stored as an integer; any non-zero value counts as an all-day
                        // event.
                        allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) != 0;
                        title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                        dbOwner = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.OWNER_ACCOUNT));

                        // The fragment is only shown when MainActivity is current at the moment
                        // the row is read.
                        final MainActivity mainActivity = getMainActivity();
                        if (mainActivity != null) {
                            final String titleFinal = title;
                            final String dbDescriptionFinal = dbDescription;
                            final boolean allDayFinal = allDay;
                            final String ownerAccountFinal = dbOwner;
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Attendees are filtered on the UI thread, dropping the event
                                    // owner's own address, before the fragment is built.
                                    SalesforceAddPrimaryRecordFragment fragment = SalesforceAddPrimaryRecordFragment.newInstance(
                                            mainActivity, titleFinal, dbDescriptionFinal, location, getEmailsFromAttendees(attendeeListMap, ownerAccountFinal),
                                            (long)(eventStartTimeInMilliS*1000.0), (long)(eventEndTimeInMilliS*1000.0), allDayFinal);
                                    mainActivity.getFragmentController().showContentFragment(fragment, true, -1);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Closes the current screen by sending it a back press on the UI thread.
     */
    @ReactMethod
    public void popPresentedComponent()
    {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.onBackPressed();
                }
            });
        }
    }

    /**
     * Builds an ACTION_VIEW intent explicitly targeted at EditEventActivity, with the event id,
     * calendar id and time range as extras.
     */
    private Intent generateEditEventIntent(Context context, long eventId, long calendarId, long mStartMillis, long mEndMillis, ArrayList<String> missingFields)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, EditEventActivity.class);
        intent.putExtra("event_id", eventId);
        intent.putExtra("calendar_id", calendarId);
        intent.putExtra("start_millis", mStartMillis);
        intent.putExtra("end_millis", mEndMillis);
        // The "missing_fields" extra is only added when a list exists, so its absence means none
        // were reported.
        if (missingFields != null) {
            intent.putStringArrayListExtra("missing_fields", missingFields);
        }
        return intent;
    }

    /**
     * Returns null both when no activity is current and when it is another type, since instanceof
     * is false for null.
     */
    private MainActivity getMainActivity()
    {
        return getCurrentActivity() instanceof MainActivity ? (MainActivity)getCurrentActivity() : null;
    }

    /**
     * Same pattern as getMainActivity, for React Native host screens.
     */
    private ReactNativeHostActivity getReactHostActivity()
    {
        return getCurrentActivity() instanceof ReactNativeHostActivity ? (ReactNativeHostActivity) getCurrentActivity() : null;
    }

    /**
     * Action type strings that handleCalendarInsightAction switches on; a value must match exactly
     * to be handled.
     */
    public static class CalendarActionTypes
    {
        static final String ADD_FOLLOW_UP_EVENT = "ADD_FOLLOW_UP_EVENT";
        static final String ADD_FOLLOW_UP_TASK = "ADD_FOLLOW_UP_TASK";
        static final String EDIT_EVENT_WITH_MISSING_INFO = "EDIT_EVENT_WITH_MISSING_INFO";
        static final String EMAIL_PENDING_GUESTS = "EMAIL_PENDING_GUESTS";
    }

    // Maps an email insight action type to its menu action id, or null when unknown
    private static Integer getEmailActionId(String actionType) {
        Integer actionId;
        switch (actionType) {
            case "EMAIL_REPLY":
                actionId = R.id.action_reply;
                break;
            case "EMAIL_REPLY_WITH_TEMPLATE":
                actionId = R.id.action_reply_with_template;
                break;
            case "EMAIL_REPLY_LATER":
                actionId = R.id.action_schedule_email;
                break;
            case "VIEW_CONTACT_PROFILE":
                actionId = R.id.action_view_contact_profile_1;
                break;
            case "CREATE_TASK_WITH_DATE":
                actionId = R.id.action_create_task;
                break;
            case "INSERT_FREE_TIME":
                actionId = R.id.action_send_times;
                break;
            case "VIEW_CALENDAR":
                actionId = R.id.action_view_calendar;
                break;
            case "CREATE_CALENDAR_EVENT":
                actionId = R.id.action_create_event;
                break;
            default:
                actionId = null;
                break;
        }

        return actionId;
    }

    /**
     * Target type for the parsed metadata of EDIT_EVENT_WITH_MISSING_INFO.
     */
    static class MissingFieldsMetadata {
        ArrayList<String> missingFields;
    }

    /**
     * Target type for the parsed metadata of EMAIL_PENDING_GUESTS.
     */
    static class PendingAttendeeMetadata {
        List<AttendeeInfo> pendingAttendees;
    }

    /**
     * Target type for the parsed metadata shared by the follow-up event and follow-up task
     * actions. calendarId is a string that is parsed later.
     */
    static class EventMetadata {
        ArrayList<AttendeeInfo> attendees;
        String calendarId;
        String title;
        String eventLocation;
    }

    /**
     * Returns an empty list for a null array, so callers never get null.
     */
    private static ArrayList<String> getEmailsFromAttendees(ReadableArray attendeeListMap, String ownerAccount) {
        final ArrayList<String> emails = new ArrayList<>();
        if (attendeeListMap == null) {
            return emails;
        }
        for (int i = 0; i < attendeeListMap.size(); i++) {
            ReadableMap attendee = attendeeListMap.getMap(i);
            String email = ReactBridgeHelper.getString(attendee, "email");
            // Empty emails and the owner's own address are skipped. For example, owner "o" with
            // attendees "o" and "p" yields ["p"].
            if (!TextUtils.isEmpty(email) && !TextUtils.equals(ownerAccount, email)) {
                emails.add(email);
            }
        }
        return emails;
    }

    /**
     * Builds a comma-separated address list. A null or empty list gives "".
     */
    private static String generateAttendeeToString(List<AttendeeInfo> attendees) {
        StringBuilder builder = new StringBuilder();
        if (attendees != null && !attendees.isEmpty()) {
            for (AttendeeInfo attendee : attendees) {
                String name = attendee.name;
                String email = attendee.email;
                // A comma goes before every entry except the first, so there is no trailing
                // separator.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                // The name is only written when present. For example, one attendee with name "N"
                // and email "e1" and a second with only "e2" give "N <e1>,<e2>".
                if (!TextUtils.isEmpty(name)) {
                    builder.append(name);
                    builder.append(' ');
                }
                builder.append('<');
                builder.append(email);
                builder.append('>');
            }
        }
        return builder.toString();
    }
}
