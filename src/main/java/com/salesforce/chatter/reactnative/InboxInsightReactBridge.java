/*
 * Serves insight data and Insight Hub settings to React Native JavaScript. Email insights come
 * from a content provider within a time window, skipping dismissed ones; each is joined to its
 * message and expanded into action entries whose titles come from string resources. Non-email
 * insights are dismissed by inserting a record into a local insight database, which JS can later
 * query by id. Settings live as one JSON object in shared preferences; they are read with defaults
 * and merged on save, after which an "EnabledInsightsRefresh" event is emitted to JS.
 */
package com.salesforce.chatter.reactnative;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.database.DismissedInsight;
import com.calvovik.android.data.database.InsightDatabase;
import com.calvovik.android.data.model.InsightActionMetadata;
import com.calvovik.android.data.network.JSONParseUtil;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxInsightReactBridge extends ReactContextBaseJavaModule {

    private static final String TAG = InboxInsightReactBridge.class.getSimpleName();
    // Matches the message by server id and restricts it to mailboxes of type 0 or 1
    private static final String INSIGHT_HUB_FILTER_QUERY = "(syncServerId = ? OR ewsMessageId = ?)  AND _id IN ( SELECT MessageMailbox.messageKey FROM MessageMailbox LEFT JOIN Mailbox ON Mailbox._id = MessageMailbox.mailboxKey WHERE type IN (0,1))";
    private static final String ACTION_TITLE = "title";

    /**
     * Field names of each action map built in addActionsToInsight; the title key is private, while
     * these three are package-visible.
     */
    static final String ACTION_TYPE = "actionType";
    static final String ACTION_METADATA = "metadata";
    static final String ACTION_COMPLETES_INSIGHT = "completesInsight";

    static final String INSIGHT_HUB_SETTING_ENABLE_CALENDAR_INSIGHTS = "enableCalendarInsights";
    static final String INSIGHT_HUB_SETTING_ENABLE_TASK_INSIGHTS = "enableTaskInsights";
    static final String INSIGHT_HUB_SETTING_ENABLE_EMAIL_INSIGHTS = "enableEmailInsights";

    static final String INSIGHT_HUB_SETTING_SHOW_INSIGHT_FOR_UP_TO = "showInsightsForUpTo";

    /**
     * Whether the Inbox Now tutorial is shown.
     */
    public static final String INSIGHT_HUB_SETTING_SHOW_INBOX_NOW_TUTORIAL = "showInboxNowTutorial";

    // Calendar
    static final String INSIGHT_HUB_SETTING_GUESTS_HAVE_NOT_RESPONDED = "guestsHaveNotResponded";
    static final String INSIGHT_HUB_SETTING_CONFERENCE_LINK_IS_NOT_ADDED = "conferenceLinkIsNotAdded";
    static final String INSIGHT_HUB_SETTING_DESCRIPTION_IS_NOT_ADDED = "descriptionIsNotAdded";
    static final String INSIGHT_HUB_SETTING_LOCATION_IS_NOT_ADDED = "locationIsNotAdded";
    static final String INSIGHT_HUB_SETTING_PRIMARY_RECORD_IS_NOT_ADDED = "primaryRecordIsNotAdded";
    static final String INSIGHT_HUB_SETTING_TIME_TO_WRAP_UP_A_MEETING = "timeToWrapUpAMeeting";

    // Task
    static final String INSIGHT_HUB_SETTING_OVERDUE_TASK = "overdueTask";
    static final String INSIGHT_HUB_SETTING_TASK_REMINDER = "taskReminder";
    static final String INSIGHT_HUB_SETTING_NEW_TASK_ASSIGNMENT = "newTaskAssignment";

    // Email
    static final String INSIGHT_HUB_SETTING_SCHEDULING_INTENT = "schedulingIntent";
    static final String INSIGHT_HUB_SETTING_PRICING_MENTIONED = "pricingMentioned";
    static final String INSIGHT_HUB_SETTING_EXECUTIVE_ON_EMAIL = "executiveOnEmail";
    static final String INSIGHT_HUB_SETTING_OUT_OF_OFFICE = "outOfOffice";
    /**
     * This key is not stored. It appears in neither key array, so getInsightHubSettings computes
     * it on every call and saveInsightHubSettings never persists it.
     */
    static final String INSIGHT_HUB_SETTING_IS_EAC_ENABLED = "eacEnabled";

    /**
     * Boolean settings are read with a default of true and are saved only when the incoming map
     * has the key. A new boolean setting must be listed here to be read or saved.
     */
    private static final String[] INSIGHT_HUB_SETTINGS_BOOLEAN_KEYS = {
            INSIGHT_HUB_SETTING_ENABLE_CALENDAR_INSIGHTS,
            INSIGHT_HUB_SETTING_ENABLE_TASK_INSIGHTS,
            INSIGHT_HUB_SETTING_ENABLE_EMAIL_INSIGHTS,
            INSIGHT_HUB_SETTING_SHOW_INBOX_NOW_TUTORIAL,
            // Calendar
            INSIGHT_HUB_SETTING_GUESTS_HAVE_NOT_RESPONDED,
            INSIGHT_HUB_SETTING_CONFERENCE_LINK_IS_NOT_ADDED,
            INSIGHT_HUB_SETTING_DESCRIPTION_IS_NOT_ADDED,
            INSIGHT_HUB_SETTING_LOCATION_IS_NOT_ADDED,
            INSIGHT_HUB_SETTING_PRIMARY_RECORD_IS_NOT_ADDED,
            INSIGHT_HUB_SETTING_TIME_TO_WRAP_UP_A_MEETING,

            // Task
            INSIGHT_HUB_SETTING_OVERDUE_TASK,
            INSIGHT_HUB_SETTING_TASK_REMINDER,
            INSIGHT_HUB_SETTING_NEW_TASK_ASSIGNMENT,

            // Email
            INSIGHT_HUB_SETTING_SCHEDULING_INTENT,
            INSIGHT_HUB_SETTING_PRICING_MENTIONED,
            INSIGHT_HUB_SETTING_EXECUTIVE_ON_EMAIL,
            INSIGHT_HUB_SETTING_OUT_OF_OFFICE,
    };

    /**
     * String settings follow the same read and save path as the boolean keys but default to null
     * when unset.
     */
    public static final String[] INSIGHT_HUB_SETTINGS_STRING_KEYS = {
            INSIGHT_HUB_SETTING_SHOW_INSIGHT_FOR_UP_TO,
    };

    public InboxInsightReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this simple class name.
        return TAG;
    }

    @ReactMethod
    public void syncInsights(Callback callback) {
        // No OP for now
        callback.invoke("");
    }

    @ReactMethod
    public void getEmailInsights(int startTime, int endTime, final int limit, final Callback callback) {
        //Convert to millisecond
        final long startMillis = startTime * 1000L;
        // The seconds-to-milliseconds conversion uses a long multiply to avoid int overflow, as in
        // the calendar bridge.
        final long endMillis = endTime * 1000L;
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                WritableArray insightArray = Arguments.createArray();
                // Selects rows whose createdTime lies within the inclusive range and whose status
                // is not DISMISSED, newest first. Try-with-resources closes the cursor before the
                // callback runs.
                try (Cursor cursor = getReactApplicationContext().getContentResolver().query(EmailContent.Insight.CONTENT_URI, EmailContent.Insight.CONTENT_PROJECTION, "createdTime >=? AND createdTime<= ? AND status!=?", new String[]{String.valueOf(startMillis), String.valueOf(endMillis), "DISMISSED"}, "createdTime DESC")) {
                    if (cursor != null) {
                        int insightCount = 0;
                        // Only insights actually pushed count toward the limit. For example, with
                        // limit 3 and the second row lacking a message, four rows are read to
                        // produce three entries. A limit of 0 or less yields an empty array.
                        while (cursor.moveToNext() && insightCount < limit) {
                            WritableMap payload = Arguments.createMap();
                            String insightId = cursor.getString(0);
                            payload.putString("id", insightId);
                            payload.putString("type", "EMAIL");
                            payload.putString("typeName", cursor.getString(11));
                            payload.putString("typeDescription", cursor.getString(12));
                            // Milliseconds are truncated to whole seconds, so 1700000000123
                            // becomes 1700000000.
                            payload.putInt("createdTime", (int) (cursor.getLong(14) / 1000)); //Convert to seconds
                            payload.putString("status", cursor.getString(7));
                            String messageId = cursor.getString(2);
                            // The message lookup writes its fields into the payload first. If it
                            // returns false, the half-filled payload is dropped and the loop moves
                            // on without counting it.
                            if (!addMessageInfoToInsight(getReactApplicationContext(), messageId, payload)) {
                                continue; //Do not add insight if no message is found for it
                            }
                            addActionsToInsight(getReactApplicationContext(), insightId, payload);
                            insightArray.pushMap(payload);
                            ++insightCount;
                        }
                    }
                }
                // The callback runs even when the cursor is null or no row qualifies, in which
                // case it receives an empty array.
                callback.invoke(insightArray);
            }
        });
    }

    /**
     * Each action row can expand into several action maps, one per title from getActionTitles, and
     * a type with no titles adds nothing. The payload always gets an "actions" array, possibly
     * empty.
     */
    private static void addActionsToInsight(Context context, String insightId, WritableMap payload) {
        WritableArray actionArray = Arguments.createArray();
        try (Cursor cursor = context.getContentResolver().query(EmailContent.InsightAction.CONTENT_URI, EmailContent.InsightAction.CONTENT_PROJECTION, "insightId = ?", new String[]{insightId}, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String actionType = cursor.getString(2);
                    String metadata = cursor.getString(3);
                    //Get action titles or if present for multiple title then get one for each title
                    List<String> actionTitles = getActionTitles(context, actionType, metadata);
                    for (String title : actionTitles) {
                        WritableMap action = Arguments.createMap();
                        action.putString(ACTION_TITLE, title);
                        action.putString(ACTION_TYPE, actionType);
                        action.putString(ACTION_METADATA, metadata);
                        // The integer column is read as a flag: any non-zero value means the
                        // action completes the insight.
                        action.putBoolean(ACTION_COMPLETES_INSIGHT, cursor.getInt(4) != 0);
                        actionArray.pushMap(action);
                    }
                }
            }
        }
        payload.putArray("actions", actionArray);
    }

    /**
     * Returns true only when a matching message row is found, and fills the message fields only in
     * that case. A null id returns false without querying. The id fills both placeholders of the
     * filter, so either the sync server id or the EWS message id may match, and only the first row
     * is used.
     */
    private static boolean addMessageInfoToInsight(Context context, String messageServerId, WritableMap payload) {
        if (messageServerId == null) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(EmailContent.Message.CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION, INSIGHT_HUB_FILTER_QUERY, new String[]{messageServerId, messageServerId}, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    payload.putString("messageId", cursor.getString(0));
                    payload.putString("messageSubject", cursor.getString(3));
                    payload.putString("messageDataSourceId", cursor.getString(12));
                    // Truncated to whole seconds through an int cast, then stored as a double.
                    payload.putDouble("messageDate", (int) (cursor.getLong(2) / 1000));  //Convert to seconds
                    Address[] senderAddress = Address.parse(cursor.getString(13));
                    // Sender fields are added only when parsing yields at least one address. The
                    // first address is used and any others are ignored.
                    if (senderAddress.length != 0) {
                        payload.putString("messageSenderName", senderAddress[0].getPersonal());
                        payload.putString("messageSenderEmail", senderAddress[0].getAddress());
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Maps an action type to its localized button labels. Each listed type gives exactly one title
     * except VIEW_CONTACT_PROFILE, which parses the metadata JSON and gives one title per contact
     * name. For example, contacts ["A","B"] produce two formatted labels. Types not listed return
     * an empty list, so their actions are dropped.
     */
    private static List<String> getActionTitles(Context context, String actionType, String metadata) {
        List<String> actionTitles = new ArrayList<>();
        switch (actionType) {
            case "EMAIL_REPLY":
                actionTitles.add(context.getString(R.string.suggested_action_reply_button_label));
                break;
            case "EMAIL_REPLY_LATER":
                actionTitles.add(context.getString(R.string.suggested_action_schedule_email_button_label));
                break;
            case "EMAIL_REPLY_WITH_TEMPLATE":
                actionTitles.add(context.getString(R.string.suggested_action_reply_with_template_button_label));
                break;
            case "CREATE_CALENDAR_EVENT":
                actionTitles.add(context.getString(R.string.suggested_action_create_event_button_label));
                break;
            case "INSERT_FREE_TIME":
                actionTitles.add(context.getString(R.string.suggested_action_send_times_button_label));
                break;
            case "VIEW_CONTACT_PROFILE":
                InsightActionMetadata.ContactInfo contactInfo = (InsightActionMetadata.ContactInfo) JSONParseUtil.stringToObject(metadata, InsightActionMetadata.ContactInfo.class);
                // A failed parse, a null list or an empty list produces no titles for this action.
                if (contactInfo != null && contactInfo.contacts != null && !contactInfo.contacts.isEmpty()) {
                    for (String sfObjectName : contactInfo.contacts) {
                        actionTitles.add(context.getString(R.string.suggested_action_view_contact_profile_button_label, sfObjectName));
                    }
                }
                break;
            case "VIEW_CALENDAR":
                actionTitles.add(context.getString(R.string.suggested_action_view_calendar_button_label));
                break;
            case "CREATE_TASK_WITH_DATE":
                actionTitles.add(context.getString(R.string.suggested_action_create_task_button_label));
                break;
        }
        return actionTitles;
    }

    @ReactMethod
    public void getInsightHubSettings(Callback callback) {
        JSONObject json = RIQDefaultSharedPreferences.getInstance(getReactApplicationContext()).getInsightHubSettings();
        WritableMap result = Arguments.createMap();
        for (String key : INSIGHT_HUB_SETTINGS_BOOLEAN_KEYS) {
            // A key absent from the stored JSON reads as true, so a new boolean setting starts
            // enabled.
            result.putBoolean(key, json.optBoolean(key, true)); //Default each setting to true
        }
        for (String key : INSIGHT_HUB_SETTINGS_STRING_KEYS) {
            result.putString(key, json.optString(key, null)); //Default each setting to null
        }
        // This is applied after the stored values are read, so skipping tutorials overrides a
        // stored true for the tutorial flag.
        if (EnvironmentPreferenceFragment.shouldSkipTutorials(getReactApplicationContext())) {
            result.putBoolean(INSIGHT_HUB_SETTING_SHOW_INBOX_NOW_TUTORIAL, false);
        }
        // Recomputed from metadata on every read, never from the stored JSON.
        result.putBoolean(INSIGHT_HUB_SETTING_IS_EAC_ENABLED, SalesforceMetadata.isActivityIQEnabled(getReactApplicationContext()));
        callback.invoke(result);
    }

    @ReactMethod
    public void saveInsightHubSettings(ReadableMap settings) {
        // Starts from the stored JSON, so keys absent from the incoming map keep their saved
        // values. Keys outside the two arrays are ignored.
        JSONObject json = RIQDefaultSharedPreferences.getInstance(getReactApplicationContext()).getInsightHubSettings();
        for (String key : INSIGHT_HUB_SETTINGS_BOOLEAN_KEYS) {
            if (settings.hasKey(key)) {
                try {
                    // Each key has its own try, so a JSONException on one key is logged and the
                    // remaining keys are still copied.
                    json.put(key, settings.getBoolean(key));
                } catch (JSONException ex) {
                    Log.e(TAG, "error adding key", ex);
                }
            }
        }
        for (String key : INSIGHT_HUB_SETTINGS_STRING_KEYS) {
            if (settings.hasKey(key)) {
                try {
                    json.put(key, ReactBridgeHelper.getString(settings, key));
                } catch (JSONException ex) {
                    Log.e(TAG, "error adding key", ex);
                }
            }
        }
        // The merged object is written back before the event fires, so JS listeners that reload
        // settings see the new values. The event carries null params.
        RIQDefaultSharedPreferences.getInstance(getReactApplicationContext()).setInsightHubSettings(json);
        sendEvent(getReactApplicationContext(), "EnabledInsightsRefresh", null);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // With no React context, nothing is emitted.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @ReactMethod
    public void dismissEmailInsight(final String id, final Callback errorCallback, final Callback successCallback) {
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                // The id string is parsed as a row id, and the restored row supplies the
                // insightKey used for the update.
                EmailContent.Insight insight = (EmailContent.Insight) EmailContent.restoreContentWithId(getReactApplicationContext(), EmailContent.Insight.class, EmailContent.Insight.CONTENT_URI, EmailContent.Insight.CONTENT_PROJECTION, Long.parseLong(id));
                if (insight != null) {
                    successCallback.invoke();
                    // Every row sharing the insight's insightKey is marked DISMISSED, which is the
                    // status getEmailInsights filters out.
                    ContentValues values = new ContentValues();
                    values.put("status", "DISMISSED");
                    String[] selectionArgs = {String.valueOf(insight.getInsightKey())};
                    getReactApplicationContext().getContentResolver().update(EmailContent.Insight.CONTENT_URI, values, "insightKey = ?", selectionArgs);
                }
            }
        });
    }

    @ReactMethod
    public void dismissNonEmailInsight(final String insightID, final String insightType, final Callback errorCallback, final Callback successCallback) {
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                final InsightDatabase db = InsightDatabase.getDatabase(getReactApplicationContext());
                // The record pairs the id and type with the current time in milliseconds.
                final DismissedInsight dismissedInsight = new DismissedInsight(insightID, insightType, System.currentTimeMillis());

                // Any exception from the insert is reported through errorCallback with its
                // message, and successCallback is called only after a completed insert.
                try {
                    db.dismissedInsightDao().insertDismissedInsight(dismissedInsight);
                    successCallback.invoke();
                } catch (Exception ex) {
                    errorCallback.invoke(ex.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void getDismissedInsightIds(ReadableArray insightIds, final Callback callback) {
        // The JS array is converted to a Java list on the calling thread before the database work
        // moves to the disk I/O executor.
        final List<String> ids = ReactBridgeHelper.toJavaStringList(insightIds);
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                final InsightDatabase db = InsightDatabase.getDatabase(getReactApplicationContext());
                // Every id the DAO returns for the given list is copied, in order, into the array
                // sent back to JS.
                List<String> dismissedInsightIds = db.dismissedInsightDao().getDismissedInsights(ids);
                final WritableArray payload = Arguments.createArray();
                for (final String dismissedInsightId : dismissedInsightIds) {
                    payload.pushString(dismissedInsightId);
                }
                callback.invoke(payload);
            }
        });
    }
}
