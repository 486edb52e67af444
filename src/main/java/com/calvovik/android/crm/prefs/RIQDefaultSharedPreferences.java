/*
 * Wraps the app's default user SharedPreferences, obtained from RIQPreferences, in typed getters
 * and setters for organization membership, recent items, calendar and workday settings, rate-app
 * counters, the last logged call, locale and currency data, and email templates. getInstance
 * builds a new wrapper on each call, and every value lives in the shared preferences store, so all
 * instances see the same data. Writes go through apply(), which updates the in-memory map at once
 * and writes to disk later. Structured values are stored as JSON strings through
 * NetworkUtil.sGson, and the readers return null when the key is absent or the JSON fails to
 * parse. The organization kind is an int key: the OrganizationDTO update writes 0, the DataSource
 * update writes 1, and an absent key reads as -1, meaning no organization.
 */
package com.calvovik.android.crm.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.libraries.places.api.model.Place;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.core.NavigationItem;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.model.SalesforceEmailTemplate;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.salesforce.SalesforceCallInfo;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmUserCurrencyInfoDTO;
import com.calvovik.crmprovider.dto.client.LocaleInformationDTO;
import com.calvovik.dto.client.CompanyContactDTO;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.tracking.TrackingClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RIQDefaultSharedPreferences
{
    private static final String TAG = "RIQDefSharedPrefs" ;
	private SharedPreferences mSharedPreferences;

	/**
	 * Passes the application context to the constructor, so the wrapper never holds on to an
	 * Activity.
	 */
	public static RIQDefaultSharedPreferences getInstance(Context context)
	{
		return new RIQDefaultSharedPreferences(context.getApplicationContext());
	}

    private RIQDefaultSharedPreferences(Context context)
    {
        mSharedPreferences = RIQPreferences.getDefaultUserPreferences(context);
    }

    /**
     * An unset key reads as true, so comment notifications are on until the user turns them off.
     */
    public boolean getCommentNotificationsFlag()
    {
        return mSharedPreferences.getBoolean("pref_notifications", true);
    }

	  public boolean getReadReceiptNotificationsFlag()
    {
        return mSharedPreferences.getBoolean("pref_read_receipt_notifications", true);
    }

    /**
     * A null organization clears every organization key and the tracking id. Otherwise it stores
     * the org as type 0, which isCalvoVikOrganization reads back, and clears the Salesforce ids
     * and the insight hub settings.
     */
    public void updateOrganization(OrganizationDTO org)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (org == null)
        {
            editor.remove("pref_organization_id")
                    .remove("pref_organization_name")
                    .remove("pref_organization_address_book_id")
                    .remove("pref_organization_type")
                    .remove("pref_organization_sfdc_user_id")
                    .remove("pref_organization_sfdc_org_id")
                    .remove("pref_activity_sharing")
                    .remove("pref_contact_sharing")
                    .remove("pref_list_row_locking")
                    .remove("pref_is_admin")
                    .remove("insight_hub_settings");

            TrackingClient.setOrganizationId(null);
        }
        else
        {
            // Writing null through putString removes that key in SharedPreferences, so the
            // Salesforce ids and the insight hub settings end up missing rather than stored as
            // empty strings.
            editor.putString("pref_organization_id", org.getId())
                    .putString("pref_organization_name", org.getName())
                    .putString("pref_organization_address_book_id", org.getAddressBookId())
                    .putString("pref_organization_sfdc_user_id", null)
                    .putString("pref_organization_sfdc_org_id", null)
                    .putInt("pref_organization_type", 0)
                    .putBoolean("pref_list_row_locking", org.isAdminControlsRowLocking())
                    .putBoolean("pref_is_admin", org.isAdmin())
                    .putString("insight_hub_settings", null);

            // The sharing flags are written only when user settings are present. Without them,
            // values left from an earlier organization stay in place.
            if (org.getUserOrganizationSettings() != null)
            {
                editor.putBoolean("pref_activity_sharing", org.getUserOrganizationSettings()
                        .isShareEventActivityEnabled());

                editor.putBoolean("pref_contact_sharing", org.getUserOrganizationSettings().isShareContactsEnabled());
            }

            // Keeps the tracking client's organization id in step with the stored id.
            TrackingClient.setOrganizationId(org.getId());
        }

        editor.apply();
    }

    /**
     * Salesforce-backed counterpart of the OrganizationDTO update. It stores type 1, clears the
     * address book id and takes the Salesforce ids from the "sfdc_user_id" and
     * "sfdc_organization_id" properties. On the non-null path it leaves the sharing, row-locking,
     * admin and insight hub keys as they were, and the null path keeps insight_hub_settings.
     */
    public void updateOrganization(DataSource org)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (org == null)
        {
            editor.remove("pref_organization_id")
                    .remove("pref_organization_name")
                    .remove("pref_organization_address_book_id")
                    .remove("pref_organization_type")
                    .remove("pref_organization_sfdc_user_id")
                    .remove("pref_organization_sfdc_org_id")
                    .remove("pref_activity_sharing")
                    .remove("pref_contact_sharing")
                    .remove("pref_list_row_locking")
                    .remove("pref_is_admin");
            TrackingClient.setOrganizationId(null);
        }
        else
        {
            editor.putString("pref_organization_id", org.getId())
                    .putString("pref_organization_name", org.getDisplayName())
                    .putString("pref_organization_address_book_id", null)
                    .putString("pref_organization_sfdc_user_id", org.getPropertyValue("sfdc_user_id"))
                    .putString("pref_organization_sfdc_org_id", org.getPropertyValue("sfdc_organization_id"))
                    .putInt("pref_organization_type", 1);
            TrackingClient.setOrganizationId(org.getId());
        }

        editor.apply();
    }

    /**
     * Removes the identity, type, Salesforce id and activity-sharing keys, so isNoOrganization
     * becomes true afterwards. The contact-sharing, row-locking, admin and insight hub keys are
     * left untouched.
     */
    public void exitOrganization()
    {
        mSharedPreferences.edit().remove("pref_organization_id")
                .remove("pref_organization_name")
                .remove("pref_organization_address_book_id")
                .remove("pref_organization_type")
                .remove("pref_organization_sfdc_user_id")
                .remove("pref_organization_sfdc_org_id")
                .remove("pref_activity_sharing")
                .apply();

        TrackingClient.setOrganizationId(null);
    }

    public void updateShortcutAutocompleteEnabled(boolean isEnabled)
    {
        mSharedPreferences.edit()
                .putBoolean("pref_shortcut_autocomplete_enabled", isEnabled)
                .apply();
    }

    public String getOrganizationId()
    {
        return mSharedPreferences.getString("pref_organization_id", null);
    }

    public boolean isActivitySharingEnabled()
    {
        return mSharedPreferences.getBoolean("pref_activity_sharing", false);
    }
    public boolean isContactSharingEnabled()
    {
        return mSharedPreferences.getBoolean("pref_contact_sharing", false);
    }

    public boolean isListRowLockingEnabled()
    {
        return mSharedPreferences.getBoolean("pref_list_row_locking", false);
    }

    public boolean isOrganizationAdmin()
    {
        return mSharedPreferences.getBoolean("pref_is_admin", false);
    }

    /**
     * Reads type 0, the value written by updateOrganization(OrganizationDTO).
     */
    public boolean isCalvoVikOrganization()
    {
        return mSharedPreferences.getInt("pref_organization_type", -1) == 0;
    }

    /**
     * Reads type 1, the value written by updateOrganization(DataSource).
     */
    public boolean isSalesforceOrganization()
    {
        return mSharedPreferences.getInt("pref_organization_type", -1) == 1;
    }

    /**
     * Uses the -1 default, so this is true only while the type key is absent.
     */
    public boolean isNoOrganization()
    {
        return mSharedPreferences.getInt("pref_organization_type", -1) == -1;
    }

    public String getOrganizationName()
    {
        return mSharedPreferences.getString("pref_organization_name", null);
    }

    public String getOrganizationAddressBookId()
    {
        return mSharedPreferences.getString("pref_organization_address_book_id", null);
    }

    public String getOrganizationSalesforceId()
    {
        return mSharedPreferences.getString("pref_organization_sfdc_org_id", null);
    }

    public String getOrganizationSalesforceUserId()
    {
        return mSharedPreferences.getString("pref_organization_sfdc_user_id", null);
    }

    public boolean getShortcutAutocompleteEnabled()
    {
        return mSharedPreferences.getBoolean("pref_shortcut_autocomplete_enabled", true);
    }

    /**
     * Only the stored string "reverse" counts as inverted. A missing key reads as "", which gives
     * false.
     */
    public boolean isMailSwipeInverted() {
        String value = mSharedPreferences.getString("pref_email_swipe_direction", "");
        return value.equals("reverse");
    }

    public boolean isSalesforceSendLogEmailEnabled()
    {
        return mSharedPreferences.getBoolean("pref_send_log_mail", true);
    }

    /**
     * Leaves pref_organization_type and the Salesforce id keys in place, so the is*Organization
     * checks can still report the previous organization type after this call. Recent email
     * templates, calendar and rate-app keys are also kept.
     */
    public void clearAllExceptAdminEnvironment()
    {
        mSharedPreferences.edit()
                .remove("pref_notifications")
                .remove("pref_import_contacts")
                .remove("pref_organization_id")
                .remove("pref_organization_name")
                .remove("pref_organization_address_book_id")
                .remove("pref_shortcut_autocomplete_enabled")
                .remove("pref_recent_searches")
                .remove("pref_recent_contacts")
                .remove("pref_recent_recipient")
                .remove("pref_recent_accounts")
                .remove("pref_activity_sharing")
                .remove("pref_contact_sharing")
                .remove("pref_localization_info")
                .remove("pref_multi_currency_info")
                .remove("pref_localization_info_last_update_timestamp")
                .remove("pref_navigation_items")
                .remove("insight_hub_settings")
                .apply();
    }

    public void updateRecentAccounts(CompanyContactDTO organization)
    {
        // Account history holds at most 10 ids.
        updateRecentById("pref_recent_accounts", organization.getId(), 10);
    }

    public void updateRecentSearches(Place place)
    {
        // Search history holds at most 5 place ids.
        updateRecentById("pref_recent_searches", place.getId(), 5);
    }

    public ArrayList<String> getRecentAccounts()
    {
        return getRecentsById("pref_recent_accounts");
    }

    public ArrayList<String> getRecentSearches()
    {
        return getRecentsById("pref_recent_searches");
    }

    /**
     * Keeps a comma-terminated list of ids with the newest first, such as "b,a,c,". The new id is
     * placed at the front, its older copy is removed, and the list is cut when it grows past
     * maxSize. Each call adds at most one id, so dropping the last entry brings the list back to
     * maxSize.
     */
    private void updateRecentById(String setName, String recentId, int maxSize)
    {
        // A null or empty id is logged with a stack trace and nothing is written.
        if (TextUtils.isEmpty(recentId)) {
            Log.w(TAG, "Attempted to add null ID to recents", new Throwable());
            return;
        }
        
        StringBuilder stringBuilder = new StringBuilder(mSharedPreferences.getString(setName, ""));
        StringBuilder tempStringBuilder = new StringBuilder(recentId);
        tempStringBuilder.append(",");
        //insert the recent at the begging of the list
        stringBuilder.insert(0,tempStringBuilder);

        //check if the recent was in the recent list and remove it from there
        int firstIndex = stringBuilder.lastIndexOf(tempStringBuilder.toString());
        // The search finds the last occurrence of "id,". Index 0 means the only match is the copy
        // just inserted, and -1 cannot happen after the insert. For example, stored "a,b,c," plus
        // "b" becomes "b,a,b,c,". lastIndexOf gives 4, and deleting 4..6 leaves "b,a,c,".
        if (firstIndex != 0 && firstIndex != -1)
        {
            stringBuilder.delete(firstIndex, firstIndex + tempStringBuilder.length());
        }

        //crop the list to the alloted size
        String listCopy = stringBuilder.toString();
        // split drops the trailing empty string after the final comma, so "b,a,c," gives 3 groups.
        String[] groups = listCopy.split(",");
        // Finds where the last id starts, before the size check. For example, with maxSize 2,
        // "b,a,c," has 3 groups, and deleting from the index of "c" (4) leaves "b,a,".
        int lastItemIndex = stringBuilder.indexOf(groups[groups.length -1]);
        if (groups.length > maxSize)
        {
            stringBuilder.delete(lastItemIndex, stringBuilder.length());
        }

        mSharedPreferences.edit().putString(setName, stringBuilder.toString()).apply();
    }

    private ArrayList<String> getRecentsById(String setName)
    {
        // An absent key and an empty list both read as "", which returns a new empty list.
        String idsCSV = mSharedPreferences.getString(setName, "");
        if (idsCSV.isEmpty())
        {
            return new ArrayList<>();
        }
        // The trailing comma yields no empty element because split drops trailing empty strings.
        // The result is wrapped in an ArrayList so callers can change it.
        String[] ids = idsCSV.split(",");
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Builds the new list with the given recipient first, then the stored recipients whose email
     * differs, with 10 entries at most. If nothing is stored, or the stored JSON fails to parse,
     * only the new recipient is saved.
     */
    public void addRecentEmail(Recipient recipient)
    {
        //adding the current recipient to the list before previously stored ones..
        List<Recipient> list = new ArrayList<>();
        list.add(recipient);

        List<Recipient> stored_list = getRecentRecipients();
        if(stored_list != null) {
            for(Recipient stored_recipient: stored_list) {
                //not adding duplicates to the list
                if(!TextUtils.equals(recipient.getEmail(), stored_recipient.getEmail())) {
                    list.add(stored_recipient);
                }
                //adding max. 10 recipients
                if(list.size() == 10)
                    break;
            }
        }

        String value;
        // If serialization throws, the method returns early and the stored list stays as it was.
        try
        {
            value = NetworkUtil.sGson.toJson(list);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error saving recent email templates", e);
            return;
        }

        mSharedPreferences.edit().putString("pref_recent_recipient", value).apply();
    }

    /**
     * Returns null both when the key is absent and when parsing fails, so callers such as
     * addRecentEmail must check for null.
     */
    public List<Recipient> getRecentRecipients()
    {
        String recent_recipients = mSharedPreferences.getString("pref_recent_recipient", null);
        if (recent_recipients == null)
        {
            return null;
        }

        // The parameterized List<Recipient> type lets Gson build Recipient elements instead of
        // generic maps.
        Type type = TypeToken.getParameterized(List.class, Recipient.class).getType();
        try
        {
            return NetworkUtil.sGson.fromJson(recent_recipients, type);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error parsing environments", e);
            return null;
        }
    }

    public int getLastCalendarView()
    {
        // Defaults to 1 when no view has been saved.
        return mSharedPreferences.getInt("pref_last_calendar_view", 1);
    }

    public void updateLastCalendarView(int view)
    {
        mSharedPreferences.edit()
                .putInt("pref_last_calendar_view", view)
                .apply();
    }

    public int getCalendarDaysToDisplay()
    {
        // Defaults to 1 day when unset.
        return mSharedPreferences.getInt("calendar_days_to_display", 1);
    }

    public void updateCalendarDaysToDisplay(int days)
    {
        mSharedPreferences.edit()
                .putInt("calendar_days_to_display", days)
                .apply();
    }

    public Set<String> getContactIQClosestConnectionsAccountsVisited()
    {
        // The set returned by getStringSet must not be modified by callers. The updater below
        // works on a copy instead.
        return mSharedPreferences.getStringSet("contact_iq_closest_connection_viewed", new HashSet<String>());
    }

    public void updateContactIQClosestConnectionsAccountsVisited(String accountId)
    {
        // copy the stored set, the instance returned by getStringSet must not be modified
        Set<String> visitedRecordsId = new HashSet<>(mSharedPreferences.getStringSet("contact_iq_closest_connection_viewed", new HashSet<String>()));
        // HashSet ignores an id that is already present, so visiting the same account twice stores
        // it once.
        visitedRecordsId.add(accountId);
        mSharedPreferences.edit()
                .putStringSet("contact_iq_closest_connection_viewed", visitedRecordsId)
                .apply();
    }

    public int getRateAppLaunchCount()
    {
        // Defaults to 0. This method only reads the counter; callers pass the new count to
        // updateRateAppLaunchCount.
        return mSharedPreferences.getInt("pref_rate_app_launch_count", 0);
    }

    public void updateRateAppLaunchCount(int rateAppLaunchCount)
    {
        mSharedPreferences.edit()
                .putInt("pref_rate_app_launch_count", rateAppLaunchCount)
                .apply();
    }

    public long getRateAppLaunchDate()
    {
        // Defaults to 0 when no launch date has been stored.
        return mSharedPreferences.getLong("pref_rate_app_launch_date", 0);
    }

    public void updateRateAppLaunchDate(long rateAppLaunchDate)
    {
        mSharedPreferences.edit()
                .putLong("pref_rate_app_launch_date", rateAppLaunchDate)
                .apply();
    }

    public long getRateAppLastRatedTimestamp()
    {
        // Defaults to 0 when the app has never been rated.
        return mSharedPreferences.getLong("pref_rate_app_last_rated_timestamp", 0);
    }

    public void updateRateAppLastRatedTimestamp(long lastRatedTimestamp)
    {
        mSharedPreferences.edit()
                .putLong("pref_rate_app_last_rated_timestamp", lastRatedTimestamp)
                .apply();
    }

    /**
     * Removes all three keys, so hasLastLogCall becomes false afterwards.
     */
    public void clearLastLogCall()
    {
        mSharedPreferences.edit()
                .remove("pref_RIQ_last_phone_call_email")
                .remove("pref_last_phone_call_timestamp")
                .remove("pref_RIQ_last_phone_call_number")
                .apply();
    }

    /**
     * A null recordId or number removes that key, because putString with null acts as remove. For
     * example, setLastLogCall(null, t, null) keeps only the timestamp, and hasLastLogCall still
     * returns false.
     */
    public void setLastLogCall(String recordId, long timestamp, String number)
    {
        mSharedPreferences.edit()
                .putString("pref_RIQ_last_phone_call_email", recordId)
                .putLong("pref_last_phone_call_timestamp", timestamp)
                .putString("pref_RIQ_last_phone_call_number", number)
                .apply();
    }

    public SalesforceCallInfo getLastSalesForceLogCall()
    {
        // Always returns an object. When nothing is stored, it carries a null record id, a 0
        // timestamp and a null number.
        return new SalesforceCallInfo(
                mSharedPreferences.getString("pref_RIQ_last_phone_call_email", null),
                mSharedPreferences.getLong("pref_last_phone_call_timestamp", 0),
                mSharedPreferences.getString("pref_RIQ_last_phone_call_number", null));
    }

    public boolean hasLastLogCall()
    {
        // Only the record id and number keys count. A stored timestamp on its own does not make
        // this true.
        return mSharedPreferences.contains("pref_RIQ_last_phone_call_email")
                || mSharedPreferences.contains("pref_RIQ_last_phone_call_number");
    }

    /**
     * @return null if no items order is set.
     */
    public List<NavigationItem> getNavigationOrder()
    {
        String navigationItems = mSharedPreferences.getString("pref_navigation_items", null);
        if (navigationItems == null)
        {
            return null;
        }

        // The parameterized List<NavigationItem> type lets Gson build NavigationItem elements.
        Type type = TypeToken.getParameterized(List.class, NavigationItem.class).getType();
        try
        {
            return NetworkUtil.sGson.fromJson(navigationItems, type);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error parsing environments", e);
            return null;
        }
    }

    /**
     * Stores the order as JSON that getNavigationOrder reads back. If serialization throws, the
     * earlier order stays.
     */
    public void setNavigationOrder(List<NavigationItem> items)
    {
        String navigationItems;
        try
        {
            navigationItems = NetworkUtil.sGson.toJson(items);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error saving environments", e);
            return;
        }

        mSharedPreferences.edit().putString("pref_navigation_items", navigationItems).apply();
    }

    public void setWorkdayStartTime(int hour, int minute)
    {
        // The hour and minute are stored as given, with no range check.
        mSharedPreferences.edit()
                .putInt("pref_workday_start_hour", hour)
                .putInt("pref_workday_start_minute", minute)
                .apply();
    }

    /**
     * @return a {@link Time} object with the set workday start time, defaulting to 9am.
     */
    public Time getWorkdayStartTime()
    {
        // Only hour and minute are filled from preferences. The other fields keep the values a new
        // Time starts with.
        final Time startTime = new Time();
        startTime.hour = mSharedPreferences.getInt("pref_workday_start_hour", 9);
        startTime.minute = mSharedPreferences.getInt("pref_workday_start_minute", 0);
        return startTime;
    }

    public void setWorkdayEndTime(int hour, int minute)
    {
        mSharedPreferences.edit()
                .putInt("pref_workday_end_hour", hour)
                .putInt("pref_workday_end_minute", minute)
                .apply();
    }

    /**
     * @return a {@link Time} object with the set workday end time, defaulting to 5pm.
     */
    public Time getWorkdayEndTime()
    {
        // Defaults to 17:00 when no end time has been stored.
        final Time endTime = new Time();
        endTime.hour = mSharedPreferences.getInt("pref_workday_end_hour", 17);
        endTime.minute = mSharedPreferences.getInt("pref_workday_end_minute", 0);
        return endTime;
    }

    public void setWorkWeekStartDay(int calendarDay)
    {
        // Takes the same Calendar day constant that getWorkWeekStartDay returns.
        mSharedPreferences.edit().putInt("pref_work_week_start_day", calendarDay).apply();
    }

    public void setWorkWeekEndDay(int calendarDay)
    {
        mSharedPreferences.edit().putInt("pref_work_week_end_day", calendarDay).apply();
    }

    /**
     * @return a {@link java.util.Calendar}'s day constant for what day starts the week, defaulting to Monday.
     */
    public int getWorkWeekStartDay()
    {
        return mSharedPreferences.getInt("pref_work_week_start_day", 2);
    }

    /**
     * @return a {@link java.util.Calendar}'s day constant for what day ends the week, defaulting to Friday.
     */
    public int getWorkWeekEndDay()
    {
        return mSharedPreferences.getInt("pref_work_week_end_day", 6);
    }

    public void updateMinimumFreeTimeDuration(int minutes)
    {
        // The value is in minutes. getMinimumFreeTimeDuration reads 15 when none is stored.
        mSharedPreferences.edit().putInt("pref_freetime_duration", minutes).apply();
    }

    public int getMinimumFreeTimeDuration()
    {
        return mSharedPreferences.getInt("pref_freetime_duration", 15);
    }

    public int getSFDCRecordQueryFilterPastMonths()
    {
        // Defaults to 6 past months when unset.
        return mSharedPreferences.getInt(
                "pref_sfdc_record_query_filter_past_months",
                6);
    }

    public void setSFDCRecordQueryFilterPastMonths(int months)
    {
        mSharedPreferences.edit()
                .putInt("pref_sfdc_record_query_filter_past_months", months)
                .apply();
    }

    public int getSFDCRecordQueryFilterFutureMonths()
    {
        // Defaults to 12 future months when unset.
        return mSharedPreferences.getInt(
                "pref_sfdc_record_query_filter_future_months",
                12);
    }

    public void setSFDCRecordQueryFilterFutureMonths(int months)
    {
        mSharedPreferences.edit()
                .putInt("pref_sfdc_record_query_filter_future_months", months)
                .apply();
    }

    public boolean isSFDCRecordQueryFilterHideInternal()
    {
        // Internal records are shown by default.
        return mSharedPreferences.getBoolean(
                "pref_sfdc_record_query_filter_hide_internal",
                false);
    }

    public void setSFDCRecordQueryFilterHideInternal(boolean isEnabled)
    {
        mSharedPreferences.edit()
                .putBoolean("pref_sfdc_record_query_filter_hide_internal", isEnabled)
                .apply();
    }

    public void setLocaleInfo(LocaleInformationDTO localeInformationDTO)
    {
        String localInfo;
        try
        {
            localInfo = NetworkUtil.sGson.toJson(localeInformationDTO);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error saving locale info", e);
            return;
        }

        // The JSON and the current time go into one editor, so getLocaleLastUpdateTimeStamp marks
        // when the stored info was last replaced.
        mSharedPreferences.edit().putString("pref_localization_info", localInfo)
                .putLong("pref_localization_info_last_update_timestamp", System.currentTimeMillis())
                .apply();
    }

    public void setMultiCurrencyInfo(CrmUserCurrencyInfoDTO multiCurrencyInfo)
    {
        String multiCurrency;
        try
        {
            multiCurrency = NetworkUtil.sGson.toJson(multiCurrencyInfo);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error saving multi currency info", e);
            return;
        }

        // Unlike the locale info, no timestamp is recorded for currency info.
        mSharedPreferences.edit().putString("pref_multi_currency_info", multiCurrency).apply();
    }

    public LocaleInformationDTO getLocaleInfo()
    {
        String localInfo = mSharedPreferences.getString("pref_localization_info", null);
        if (localInfo == null)
        {
            return null;
        }

        // getParameterized with no type arguments gives the plain class type.
        Type type = TypeToken.getParameterized(LocaleInformationDTO.class).getType();
        try
        {
            // Returns null if the JSON fails to parse, the same result as when nothing is stored.
            return NetworkUtil.sGson.fromJson(localInfo, type);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error parsing locale info", e);
            return null;
        }
    }

    public CrmUserCurrencyInfoDTO getMultiCurrencyInfo()
    {
        String multiCurrency = mSharedPreferences.getString("pref_multi_currency_info", null);
        if (multiCurrency == null)
        {
            return null;
        }

        // Uses the plain CrmUserCurrencyInfoDTO class type.
        Type type = TypeToken.getParameterized(CrmUserCurrencyInfoDTO.class).getType();
        try
        {
            return NetworkUtil.sGson.fromJson(multiCurrency, type);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error parsing multi currency info", e);
            return null;
        }
    }

    public long getLocaleLastUpdateTimeStamp()
    {
        // Returns 0 when locale info was never stored, or after clearAllExceptAdminEnvironment
        // removed the timestamp.
        return mSharedPreferences.getLong("pref_localization_info_last_update_timestamp", 0);
    }

    public void addRecentEmailTemplate(CrmEmailTemplateDTO emailTemplateDTO)
    {
        //adding the current template to the list before previously stored ones..
        List<CrmEmailTemplateDTO> list = new ArrayList<>();
        // The new template and every kept stored template pass through
        // SalesforceEmailTemplate.createFromDTO before saving, so the list is written in one
        // shape.
        list.add(SalesforceEmailTemplate.createFromDTO(emailTemplateDTO));

        List<CrmEmailTemplateDTO> storedList = getRecentEmailTemplates();
        if(storedList != null) {
            for(CrmEmailTemplateDTO stored_template: storedList) {
                //not adding duplicates to the list
                if(!TextUtils.equals(stored_template.getId(), emailTemplateDTO.getId())) {
                    list.add(SalesforceEmailTemplate.createFromDTO(stored_template));
                }
                //adding max. 10 templates
                if(list.size() == 10)
                    break;
            }
        }

        String value;
        try
        {
            value = NetworkUtil.sGson.toJson(list);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error saving recent email templates", e);
            return;
        }

        mSharedPreferences.edit().putString("pref_recent_email_templates", value).apply();
    }

    public List<CrmEmailTemplateDTO> getRecentEmailTemplates()
    {
        // Returns null both when the key is absent and when parsing fails.
        String recentEmailTemplates = mSharedPreferences.getString("pref_recent_email_templates", null);
        if (recentEmailTemplates == null)
        {
            return null;
        }

        Type type = TypeToken.getParameterized(List.class, CrmEmailTemplateDTO.class).getType();
        try
        {
            return NetworkUtil.sGson.fromJson(recentEmailTemplates, type);
        }
        catch (JsonParseException e)
        {
            Log.e(TAG, "Error parsing recent email templates", e);
            return null;
        }
    }

    public void setReactNativeDevModeEnabled(boolean enabled) {
        mSharedPreferences.edit()
                .putBoolean("pref_react_native_dev_mode", enabled)
                .apply();
    }

    public boolean isReactNativeDevModeEnabled() {
        // An unset key reads as true, so dev mode is on by default.
        return mSharedPreferences.getBoolean("pref_react_native_dev_mode", true);
    }

    public void setInsightHubSettings(JSONObject json) {
        // Stores the JSONObject's string form. A null json throws before anything is written.
        mSharedPreferences.edit()
                .putString("insight_hub_settings", json.toString())
                .apply();
    }

    /**
     * Never returns null. An absent key, an empty string or unparsable JSON all give an empty
     * JSONObject. Reading after updateOrganization(OrganizationDTO) also gives an empty one,
     * because that method removes the key.
     */
    public JSONObject getInsightHubSettings() {
        String settingsJson = mSharedPreferences.getString("insight_hub_settings", null);
        if (!TextUtils.isEmpty(settingsJson)) {
            try {
                return new JSONObject(settingsJson);
            } catch (JSONException e) {
                Log.w(TAG, "error deserializing hub settings");
            }
        }

        return new JSONObject();
    }

    /**
     * Does nothing when no list is stored or the stored JSON fails to parse. Otherwise it rewrites
     * the list without the matching id. Each kept entry is converted through createFromDTO, as in
     * addRecentEmailTemplate.
     */
    public void removeRecentEmailTemplate(CrmEmailTemplateDTO emailTemplateDTO)
    {
        List<CrmEmailTemplateDTO> storedList = getRecentEmailTemplates();
        if(storedList != null) {
            List<CrmEmailTemplateDTO> list = new ArrayList<>();
            for (CrmEmailTemplateDTO stored_template : storedList) {
                //keeping every template except the removed one
                if (!TextUtils.equals(stored_template.getId(), emailTemplateDTO.getId())) {
                    list.add(SalesforceEmailTemplate.createFromDTO(stored_template));
                }
            }

            String value;
            try {
                value = NetworkUtil.sGson.toJson(list);
            } catch (JsonParseException e) {
                Log.e(TAG, "Error saving recent email templates", e);
                return;
            }

            mSharedPreferences.edit().putString("pref_recent_email_templates", value).apply();
        }
    }

    public static boolean isOffice365ConfiguredWithMDM(Activity activity) {
        // The activity's application must be a LucidAndroidApplication, or the cast throws. Any
        // value under the key, whatever its type, counts as configured.
        Bundle appRestrictions = ((LucidAndroidApplication) activity.getApplication()).getAppRestrictions();
        return appRestrictions.get("SFInboxOffice365API") != null;
    }

    public boolean isOffice365ApiEnabled(Activity activity) {
        // A value set through app restrictions takes precedence over the user's stored
        // "pref_use_office365" choice, which is read only when no restriction is present. The
        // stored choice defaults to false.
        if (isOffice365ConfiguredWithMDM(activity)) {
            Bundle appRestrictions = ((LucidAndroidApplication) activity.getApplication()).getAppRestrictions();
            boolean office365ApiEnabledMDM = appRestrictions.getBoolean("SFInboxOffice365API");
            return office365ApiEnabledMDM;
        } else {
            return mSharedPreferences.getBoolean("pref_use_office365", false);
        }
    }
}
