/*
 * Keeps a local content-provider copy of server data in step with the server: data sources,
 * organizations, email templates, contacts, and entity lists with their fields, status options and
 * collaborators. Each sync method fetches DTOs through the network helpers and turns them into
 * ContentValues. It writes them with update-then-insert or bulkInsert, and for most tables it then
 * deletes local rows whose ids the server did not return. onPerformSync only checks whether a sync
 * may run (power, network, auth token) and calls none of the static sync methods. The static
 * cancel flag and the list lock are shared by every instance and every caller of the static
 * methods.
 */
package com.calvovik.android.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTemplateApiService;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.data.providers.EntityListFieldValues;
import com.calvovik.android.data.providers.EntityListFields;
import com.calvovik.android.data.providers.EntityListMemberPersons;
import com.calvovik.android.data.providers.EntityListMembers;
import com.calvovik.android.data.providers.EntityListStatusOptions;
import com.calvovik.android.data.providers.EntityLists;
import com.calvovik.android.data.providers.Organizations;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.providers.UserPickerViews;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.PlanDTO;
import com.calvovik.dto.client.StatusOptionDTO;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String LOG_TAG = "SyncAdapter";

    /**
     * Shared by all adapter instances. onSyncCanceled sets it and the end of onPerformSync clears
     * it. The contact batch loop and the list metadata purge read it and stop early when it is
     * set.
     */
    private static boolean sCancelled;

    /**
     * Held while a list's rows are deleted and rewritten, so that a single-list sync and a full
     * list metadata purge never interleave their deletes and inserts.
     */
    private static final Object sListSyncLock = new Object();

    /**
     * Used for the sticky battery intent, the connectivity service and shared preferences.
     */
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    /**
     * Returns true only when three checks pass in order: the battery is charging, full or at least
     * 20%; there is an active network of an accepted kind; and that network is connected. Any
     * failed check returns false at once.
     */
    private boolean shouldPerformSync() {
        // Are we charging / charged?
        Intent batteryIntent = mContext.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver only reads the sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing. With no sticky intent the sync is skipped.
        if (batteryIntent == null) {
            return false;
        }
        // -1 is the default when the extra is missing, and it counts as not charging.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // How much battery is left?
        float level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        float scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division gives the charge fraction, e.g. level 15 and scale 100 give 0.15, which
        // is below 0.2, so an unplugged device skips the sync. If both extras are missing, -1 / -1
        // gives 1.0 and the low-battery check passes.
        float batteryPct = level / scale;

        // Charging or full overrides a low level, so a plugged-in device at 5% still goes on to
        // the network checks.
        if (!charging && batteryPct < 0.2f) {
            return false;
        }

        // Is the network connected?
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // A null active network means the device is offline, so there is nothing to sync over.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        int conn = info.getType();
        int subType = info.getSubtype();

        // Wi-Fi, WiMAX, or a mobile connection faster than CDMA/EDGE/GPRS
        boolean enoughPower =  conn == ConnectivityManager.TYPE_WIFI ||
                conn == ConnectivityManager.TYPE_WIMAX ||
                (conn == ConnectivityManager.TYPE_MOBILE &&
                        subType != TelephonyManager.NETWORK_TYPE_CDMA &&
                        subType != TelephonyManager.NETWORK_TYPE_EDGE &&
                        subType != TelephonyManager.NETWORK_TYPE_GPRS &&
                        subType != TelephonyManager.NETWORK_TYPE_UNKNOWN);

        // enoughPower is true for Wi-Fi, WiMAX, or a mobile connection whose subtype is not CDMA,
        // EDGE, GPRS or unknown. Any other connection type, such as Ethernet or Bluetooth, also
        // ends here with false.
        if (!enoughPower) {
            return false;
        }

        // An active network may still be connecting; only a connected one allows the sync.
        return info.isConnected();
    }

    @Override
    public void onSyncCanceled() {
        // Only raises the flag; the batch loops poll it between units of work, so work already
        // under way finishes.
        sCancelled = true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The gates run in order and each failure returns silently, leaving syncResult untouched.
        if (!NetworkUtil.shouldUploadCallLog()) {
            return;
        }

        if (!shouldPerformSync()) {
            return;
        }

        String authToken;
        try {
            AccountManager accountManager = AccountManager.get(getContext());
            // Blocks the sync thread until the token is available. With notifyAuthFailure set to
            // true, the account manager may post a notification asking the user to sign in again
            // instead of returning a token.
            authToken = accountManager.blockingGetAuthToken(
                    account, "com.calvovik.android", true);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            return;
        }

        // A null or empty token ends the sync just like an authentication exception.
        if (TextUtils.isEmpty(authToken)) {
            return;
        }

        mContext.getSharedPreferences("SyncData", 0).edit().apply();

        // reset a cancel signal
        sCancelled = false;
    }

    /**
     * Fetches data sources, keeps only those with the four listed URIs and a non-empty id and
     * display name, fetches credentials for each one, and upserts them by riq_id. It then deletes
     * local rows it did not keep. Returns the number kept plus the number deleted. authToken is
     * not used here; the service comes from NetworkApi.
     */
    public static int syncDataSources(String authToken, Context context) {
        List<DataSourceDTO> dataSources;
        try {
            DataSourceApiService service =
                    NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class);
            // execute() runs the request synchronously on the calling thread. A null body is
            // handled like an empty list below.
            dataSources = service.getDataSources().execute().body();
        } catch (IQHttpException e) {
            Log.e(LOG_TAG, "Error getting datasources", e);
            dataSources = null;
        }

        // A failed or empty fetch returns 0 before the delete step, so the local data sources stay
        // as they were.
        if (dataSources == null || dataSources.isEmpty()) {
            return 0;
        }

        int serverCount = 0;
        List<String> ids = new ArrayList<>();
        UserCredentialDTO userCredentialDto = null;
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        if (cr == null) {
            return 0;
        }
        for (DataSourceDTO dto : dataSources) {
            String uri = dto.getUri();
            // Sources with any other URI are neither stored nor added to ids, so the delete step
            // removes any local rows they already had.
            if ("com.calvovik.data.email.google".equals(uri) ||
                    "com.calvovik.data.exchange.ews".equals(uri) ||
                    "com.calvovik.data.salesforce".equals(uri) ||
                    "com.calvovik.data.office365".equals(uri)) {
                // skip accounts without ids or display names
                if (!TextUtils.isEmpty(dto.getId()) && !TextUtils.isEmpty(dto.getDisplayName())) {
                    ++serverCount;
                    ids.add(dto.getId());

                    try {
                        // One extra request per accepted source. If it fails, the row is still
                        // written, with null credentials passed to dtoToContentValues.
                        userCredentialDto = NetworkApi.getInstance()
                                .getSalesforceApiService(DataSourceApiService.class)
                                .getUserCredentials(dto.getId())
                                .execute().body();
                    } catch (IQHttpException ex) {
                        Log.e(LOG_TAG, "Error getting user credentials", ex);
                        userCredentialDto = null;
                    }
                    ContentValues values =
                            DataSources.dtoToContentValues(dto, userCredentialDto);

                    // Update-then-insert upsert keyed on riq_id. If a row with that id exists,
                    // update returns 1 and nothing is inserted; a result of 0 or less means the
                    // row is new and gets inserted.
                    if (cr.update(DataSources.CONTENT_URI, values,
                                    "riq_id = ?",
                                    new String[]{dto.getId()})
                            <=0) {
                        cr.insert(DataSources.CONTENT_URI, values);
                    }
                }
            }
        }

        // ids is empty when the server returned sources but every one was filtered out. In that
        // case every local data source row is deleted.
        if (ids.isEmpty()) {
            serverCount += cr.delete(DataSources.CONTENT_URI, null, null);
        } else {
            // Removes rows whose riq_id is not among the kept ids. makePlaceholders supplies the
            // placeholder list for ids.size() bind arguments, e.g. three ids bind as three
            // arguments.
            serverCount += cr.delete(DataSources.CONTENT_URI,
                    "riq_id NOT IN ("+ RIQContentProvider.makePlaceholders(ids.size())+")",
                    ids.toArray(new String[ids.size()])
            );
        }

        // The count mixes upserted sources and deleted rows, so it is not a row count of the
        // table.
        return serverCount;
    }

    /**
     * Returns the number of bulk-inserted organizations plus the number of deleted rows. If the
     * network returns null or an empty list, it returns 0 and deletes nothing.
     */
    public static int syncOrganizations(String authToken, Context context) {
        int returnValue = 0;
        List<OrganizationDTO> dtos = NetworkUtil.getOrganizations(authToken, context);
        if (dtos != null && !dtos.isEmpty()) {
            List<ContentValues> organizations = new ArrayList<>(dtos.size());
            List<String> ids = new ArrayList<>();
            for (OrganizationDTO dto : dtos) {
                PlanDTO user_org = dto.getPlan();

                // Organizations with no plan, or with a plan that is expired or cancelled, are
                // skipped. Their ids stay out of ids, so the delete below removes their local
                // rows.
                if (user_org == null ||
                        user_org.isExpired() ||
                        user_org.isCancelled() ||
                        user_org.isExpired())
                    continue;

                ids.add(dto.getId());
                ContentValues user = new ContentValues();
                user.put("riq_id", dto.getId());
                user.put("name", dto.getName());
                user.put("address_book_id", dto.getAddressBookId());
                user.put("user_count", dto.getUserCount());
                user.put("active_user_count", dto.getActiveUserCount());
                // The row-locking column is filled from isAdminControlsRowLocking.
                user.put("list_row_locking", dto.isAdminControlsRowLocking());
                user.put("is_admin", dto.isAdmin());
                boolean isShareContacts = false;
                boolean isShareEvents = false;
                // Missing user organization settings leave both sharing flags false.
                if (dto.getUserOrganizationSettings() != null) {
                    isShareContacts = dto.getUserOrganizationSettings().isShareContactsEnabled();
                    isShareEvents = dto.getUserOrganizationSettings().isShareEventActivityEnabled();
                }
                user.put("is_share_contacts_enabled", isShareContacts);
                user.put("is_share_activity_enabled", isShareEvents);

                organizations.add(user);
            }

            ContentResolver cr = context.getApplicationContext().getContentResolver();
            if (cr == null) {
                return 0;
            }
            // Every kept organization is bulk-inserted as it is, with no update step. How an
            // existing riq_id is handled is up to the provider.
            returnValue = cr.bulkInsert(Organizations.CONTENT_URI,
                    organizations.toArray(new ContentValues[organizations.size()]));

            // All organizations were filtered out, so the whole table is cleared.
            if (ids.isEmpty()) {
                returnValue += cr.delete(Organizations.CONTENT_URI, null, null);
            } else {
                returnValue += cr.delete(Organizations.CONTENT_URI,
                        "riq_id NOT IN (" + RIQContentProvider.makePlaceholders(ids.size())
                                + ")",
                        ids.toArray(new String[ids.size()])
                );
            }
        }
        return returnValue;
    }

    /**
     * A failed request returns 0 with no local change. A null body is treated as an empty list, so
     * the server having no templates clears the local table.
     */
    public static int syncEmailTemplates(Context context) {
        List<EmailTemplateDTO> responseList;
        try {
            EmailTemplateApiService emailTemplateService =
                    NetworkApi.getInstance().getSalesforceApiService(EmailTemplateApiService.class);
            responseList = emailTemplateService.getEmailTemplates().execute().body();
        } catch (IQHttpException e) {
            Log.e(LOG_TAG, "Error fetching email templates", e);
            return 0;
        }
        // With an empty list, templateIds stays empty and the delete below removes every stored
        // template.
        if (responseList == null){
            responseList = Collections.emptyList();
        }

        List<ContentValues> emailTemplateContentValues = new ArrayList<>(responseList.size());
        List<String> templateIds = new ArrayList<>();

        for (EmailTemplateDTO dto : responseList) {
            // Templates are matched on template_id, not riq_id as the other tables are.
            templateIds.add(dto.getTemplateId());
            emailTemplateContentValues.add(EmailTemplates.dtoToContentValues(dto));
        }

        ContentResolver cr = context.getApplicationContext().getContentResolver();
        if (cr == null){
            return 0;
        }
        // The result counts inserted rows, and the delete count is added to it.
        int returnValue = cr.bulkInsert(EmailTemplates.CONTENT_URI, emailTemplateContentValues
                .toArray(new ContentValues[emailTemplateContentValues.size()]));

        if (templateIds.isEmpty()) {
            returnValue += cr.delete(EmailTemplates.CONTENT_URI, null, null);
        } else {
            returnValue += cr.delete(EmailTemplates.CONTENT_URI,
                    "template_id NOT IN ("
                            + RIQContentProvider.makePlaceholders(templateIds.size())
                            + ")",
                    templateIds.toArray(new String[templateIds.size()])
            );
        }

        return returnValue;
    }

    /**
     * Fetches contacts for riqIds in batches of 200 and applies each batch to local storage. It
     * returns the newest lastModified seen, 0 if no ids were given or no contacts came back, or -1
     * if cancelled between batches. localContacts is loaded from storage when null, and membership
     * uses PersonDTO's equals and hashCode.
     */
    public static long syncRIQContactsByIdToLocal(String authToken, long lastSyncTime,
                                                  List<String> riqIds,
                                                  Set<PersonDTO> localContacts,
                                                  Context context) {
        long syncTime = 0L;
        if (riqIds != null && !riqIds.isEmpty()) {
            if (localContacts == null) {
                localContacts = Contacts.loadAll(context);
            }
            int batchSize = 200;
            // For example, 450 ids become the batches [0,200), [200,400) and [400,450).
            for (int index = 0; index < riqIds.size(); index += batchSize) {
                // stop if the sync was cancelled
                if (sCancelled) {
                    return -1;
                }
                int startIndex = index;
                int endIndex = Math.min(riqIds.size(), index + batchSize);
                Set<PersonDTO> contacts =
                        NetworkUtil.fetchContacts(
                                authToken,
                                lastSyncTime,
                                riqIds.subList(startIndex, endIndex),
                                true,
                                context);

                // An empty batch writes nothing. The result of fetchContacts is used without a
                // null check.
                if (contacts.isEmpty()) {
                    continue;
                }

                List<ContentValues> values = new ArrayList<>(contacts.size());
                // The initial capacity assumes about three property rows per contact; the list
                // grows if there are more.
                List<ContentValues> phoneAndEmailContentValues =
                        new ArrayList<>(contacts.size() * 3);

                for (PersonDTO dto : contacts) {
                    boolean isLocalContact = localContacts.contains(dto);
                    // State 0 is the only normal state. Any other state deletes an existing local
                    // contact and is skipped for an unknown one, since no branch matches that
                    // case.
                    boolean isNormalContact = dto.getState() == 0;

                    // The maximum covers every returned contact, including those that get deleted
                    // or skipped.
                    if (dto.getLastModified() > syncTime) {
                        syncTime = dto.getLastModified();
                    }

                    if (!isLocalContact && isNormalContact) {
                        // New normal contacts are only queued here; they are inserted together
                        // after the loop.
                        values.add(Contacts.dtoToContentValues(dto));
                        ContactProperties.dtoToContentValues(
                                dto, phoneAndEmailContentValues);

                    } else if (isLocalContact && isNormalContact) {
                        ContentValues contentValues = Contacts.dtoToContentValues(dto);
                        // The new property rows are queued now but inserted only after the loop.
                        // That is why the delete just below removes only the old properties and
                        // the new ones survive.
                        ContactProperties.dtoToContentValues(dto, phoneAndEmailContentValues);

                        // replace the stored contact row with the new values
                        context.getContentResolver().update(
                                Contacts.CONTENT_URI,
                                contentValues,
                                "riqid= ?",
                                new String[]{dto.getId()});

                        // delete all properties, to avoid duplications
                        context.getContentResolver().delete(
                                ContactProperties.CONTENT_URI,
                                "riq_personid= ?",
                                new String[]{dto.getId()});
                    } else if (isLocalContact && !isNormalContact) {
                        // A contact that is stored locally but is no longer normal loses both its
                        // contact row and its property rows.
                        context.getContentResolver().delete(
                                Contacts.CONTENT_URI,
                                "riqid= ?",
                                new String[]{dto.getId()});

                        context.getContentResolver().delete(
                                ContactProperties.CONTENT_URI,
                                "riq_personid= ?",
                                new String[]{dto.getId()});
                    }
                }

                // Queued contacts are inserted first, then all queued property rows for the batch,
                // including those of updated contacts.
                context.getContentResolver().bulkInsert(Contacts.CONTENT_URI,
                        values.toArray(new ContentValues[values.size()]));
                context.getContentResolver().bulkInsert(
                        ContactProperties.CONTENT_URI,
                        phoneAndEmailContentValues.toArray(
                                new ContentValues[phoneAndEmailContentValues.size()]));
            }
        }

        return syncTime;
    }

    public static boolean syncAndroidContactsToRIQ(String authToken, Context context, List<PersonDTO> dtos) {
        // Success means only that postContacts returned a non-null result.
        return NetworkUtil.postContacts(authToken, dtos, true, context) != null;
    }

    //Returns false on error. True otherwise.
    public static boolean writeElmFieldValuesToDisk(Context context, EntityListMemberDTO elmDto) {
        ContentValues[] values =
                EntityListFieldValues.dtoToContentValues(
                        elmDto);
        // With no new values, the stored field values are left untouched and true is returned.
        // Otherwise the member's old values are deleted before inserting.
        if (values.length > 0) {
            EntityListFieldValues.deleteByListMemberId(elmDto.getEntityListId(),
                    elmDto.getId(),
                    context);
            int count = context.getContentResolver().bulkInsert(EntityListFieldValues.CONTENT_URI,
                    values);
            // A short insert count returns false, but the member's old values are already deleted.
            if (count != values.length) {
                Log.e(LOG_TAG, "error inserting field values");
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk-inserts the four metadata tables in a fixed order. Every insert is tried even after an
     * earlier one falls short. Returns false if any insert count differs from its list size.
     */
    private static boolean writeListMetaDataToDisk(Context context,
                                                   List<ContentValues> lists,
                                                   List<ContentValues> listFields,
                                                   List<ContentValues> statusOptions,
                                                   List<ContentValues> userPickerViews) {
        boolean isSuccess = true;

        int count;
        count = context.getContentResolver().bulkInsert(EntityLists.CONTENT_URI,
                lists.toArray(new ContentValues[lists.size()]));
        if (count != lists.size()) {
            Log.e(LOG_TAG, "error inserting list itself");
            isSuccess = false;
        }

        count = context.getContentResolver().bulkInsert(EntityListFields.CONTENT_URI,
                listFields.toArray(new ContentValues[listFields.size()]));
        if (count != listFields.size()) {
            Log.e(LOG_TAG, "error inserting list fields");
            isSuccess = false;
        }

        count = context.getContentResolver().bulkInsert(EntityListStatusOptions.CONTENT_URI,
                statusOptions.toArray(new ContentValues[statusOptions.size()]));
        if (count != statusOptions.size()) {
            Log.e(LOG_TAG, "error inserting list status options");
            isSuccess = false;
        }

        count = context.getContentResolver().bulkInsert(UserPickerViews.CONTENT_URI,
                userPickerViews.toArray(new ContentValues[userPickerViews.size()]));
        if (count != userPickerViews.size()) {
            Log.e(LOG_TAG, "error inserting user picker views");
            isSuccess = false;
        }
        return isSuccess;
    }

    //Null if nothing could be synced to local copy.
    public static EntityListDTO syncSingleRIQListToLocal(String authToken, String listId, Context context) {
        List<ContentValues> listContentValues = new ArrayList<>();
        List<ContentValues> fieldsContentValues = new ArrayList<>();
        List<ContentValues> statusesContentValues = new ArrayList<>();
        List<ContentValues> userPickerViewsValues = new ArrayList<>();

        // A null list means the fetch failed; no local rows are touched.
        EntityListDTO list = EntityListsNetworkUtil.getEntityListById(authToken, listId, true, context);
        if (list == null) {
            return null;
        }

        String idAsString = list.getId();
        synchronized (sListSyncLock) {
            // The non-null empty member list keeps this list's members, member persons and field
            // values. Only the list row, fields, status options and user picker views are deleted
            // and then rewritten below.
            deleteListsByListIds(Collections.singletonList(idAsString), Collections.<String>emptyList(), context);

            listContentValues.add(EntityLists.dtoToContentValues(list));

            //collaborators
            for (UserPickerViewDTO view : list.getCollaborators()) {
                // Collaborators are stored as user picker views tied to this list's id.
                // getCollaborators is used without a null check.
                userPickerViewsValues.add(UserPickerViews.dtoToContentValues(view, idAsString));
            }

            //columns and status options
            Map<String, StatusOptionDTO> statusValuesMap;
            for (FieldDTO field : list.getFields()) {
                fieldsContentValues.add(EntityListFields.dtoToContentValues(field));
                // Only a field named exactly "Status" produces status options. Each map value is
                // stored with the field id and list id, and the map keys are not used.
                if ("Status".equals(field.getName())) {
                    statusValuesMap = field.getStatusValues();
                    if (statusValuesMap != null) {
                        for (Map.Entry<String, StatusOptionDTO> statusOptionEntry : statusValuesMap.entrySet()) {
                            statusesContentValues.add(
                                    EntityListStatusOptions.dtoToContentValues(
                                            statusOptionEntry.getValue(),
                                            field.getId(),
                                            idAsString
                                    )
                            );
                        }
                    }
                }
            }

            // On failure the list's old metadata is already deleted and is not restored, so the
            // local copy of this list may be incomplete.
            if (!writeListMetaDataToDisk(context, listContentValues, fieldsContentValues, statusesContentValues, userPickerViewsValues)) {
                return null;
            }

            return list;
        }
    }

    /**
     * Private method which deletes list information for every list provided in the listIds param.
     */
    private static void deleteListsByListIds(Collection<String> listIds, Collection<String> listMemberIds, Context context) {
        // listIds must be non-empty to delete anything; a null or empty collection is a no-op.
        if (listIds == null || listIds.isEmpty()) {
            //Nothing to delete
            return;
        }

        // Builds one placeholder per list id, e.g. three ids give " IN (?, ?, ?)". The same clause
        // is then used with different column names below.
        StringBuilder selectionIn = new StringBuilder();
        selectionIn.append(" IN (?");
        for (int index = 1; index < listIds.size(); index++) {
            selectionIn.append(", ?");
        }
        selectionIn.append(")");
        String whereClause = selectionIn.toString();
        String[] targetLists = listIds.toArray(new String[listIds.size()]);

        // A null member list deletes all member persons, members and field values of the listed
        // lists. A non-null list deletes only the named members, and an empty one deletes no
        // member data.
        if (listMemberIds == null) {
            //We need to delete all list members and list relationships too
            EntityListMemberPersons.deleteByEntityLists("riqlist_id" + whereClause, targetLists, context);
            context.getContentResolver().delete(EntityListMembers.CONTENT_URI, "riqlist_id" + whereClause, targetLists);
            context.getContentResolver().delete(EntityListFieldValues.CONTENT_URI, "riqlist_id" + whereClause, targetLists);
        } else {
            deleteMembersByMemberIds(listMemberIds, context);
        }
        // The list rows, fields, status options and user picker views of every listed list are
        // always deleted, whichever member branch ran.
        context.getContentResolver().delete(EntityLists.CONTENT_URI, "riq_id" + whereClause, targetLists);
        context.getContentResolver().delete(EntityListFields.CONTENT_URI, "riqlist_id" + whereClause, targetLists);
        context.getContentResolver().delete(EntityListStatusOptions.CONTENT_URI, "riqlist_id" + whereClause, targetLists);
        context.getContentResolver().delete(UserPickerViews.CONTENT_URI, "riqlist_id" + whereClause, targetLists);
    }

    /**
     * Private method which deletes list member information for every listMember provided in the listMemberIds param.
     */
    private static void deleteMembersByMemberIds(Collection<String> listMemberIds, Context context) {
        // A null or empty member list deletes nothing.
        if (listMemberIds != null && !listMemberIds.isEmpty()) {
            StringBuilder selectionIn = new StringBuilder();
            selectionIn.append(" IN (?");
            for (int index = 1; index < listMemberIds.size(); index++) {
                selectionIn.append(", ?");
            }
            selectionIn.append(")");
            String targetMembersWhereClause = selectionIn.toString();
            String[] targetListMembers = listMemberIds.toArray(new String[listMemberIds.size()]);
            if (targetListMembers.length > 0) {
                // The same member ids are matched against a differently named column in each of
                // the three tables.
                context.getContentResolver().delete(EntityListMemberPersons.CONTENT_URI, "riqlistmember_id" + targetMembersWhereClause, targetListMembers);
                context.getContentResolver().delete(EntityListMembers.CONTENT_URI, "riq_id" + targetMembersWhereClause, targetListMembers);
                context.getContentResolver().delete(EntityListFieldValues.CONTENT_URI, "riqmember_id" + targetMembersWhereClause, targetListMembers);
            }
        }
    }

    public static boolean purgeAndUpdateListMetaDataToLocalCopy(String authToken, Context context) {
        // Checked once before starting; a cancel during the fetch or the writes does not stop this
        // run.
        if (sCancelled) {
            return false;
        }

        synchronized (sListSyncLock) {
            List<EntityListDTO> entityLists = EntityListsNetworkUtil.getEntityLists(authToken, context);
            if (entityLists == null) {
                // A failed fetch returns false with no local change.
                return false;
            }

            List<ContentValues> listContentValues = new ArrayList<>(entityLists.size());
            List<String> listIds = new ArrayList<>();

            // The ids of all locally stored lists, taken as the keys of the mapped load.
            Set<String> staleListData = EntityLists.loadAllMapped(context).keySet();

            for (EntityListDTO dto : entityLists) {
                listIds.add(dto.getId());
                // Only the id, title, organization and item type are written here; the fields,
                // status options and collaborators come from the single-list sync.
                ContentValues values = new ContentValues();
                values.put("riq_id", dto.getId());
                values.put("name", dto.getTitle());
                values.put("organization_id", dto.getOrganizationId());
                if (dto.getItemType() != null) {
                    values.put("item_type", dto.getItemType().toString());
                } else {
                    values.putNull("item_type");
                }
                listContentValues.add(values);
            }

            // The key set is copied before removeAll so the loaded map is not changed through its
            // key view. For example, local {a, b, c} and server {b, c, d} delete only {a}.
            Set<String> listsToBeDeleted = new HashSet<>(staleListData);
            listsToBeDeleted.removeAll(listIds);
            // Passing null member ids also deletes the members, member persons and field values of
            // the removed lists.
            deleteListsByListIds(listsToBeDeleted, null, context);

            ContentResolver cr = context.getApplicationContext().getContentResolver();
            if (cr == null) {
                return false;
            }
            // Every server list is bulk-inserted, including ones already stored, and the insert
            // count is ignored, so true is returned even after a short insert.
            cr.bulkInsert(EntityLists.CONTENT_URI, listContentValues.toArray(new ContentValues[listContentValues.size()]));
        }

        return true;
    }

    /**
     * Fetches the persons matching the given email addresses and stores them with their properties.
     */
    public static void syncPersonsByEmail(String authToken, List<String> emailAddresses, Context context) {
        // The returned list is used without a null check. Rows are only inserted; existing
        // contacts and properties for these persons are not deleted first.
        List<PersonDTO> persons = NetworkUtil.getPersonsByPropertyValues(authToken, emailAddresses, context);

        ContentValues[] contactsContentValues = new ContentValues[persons.size()];
        List<ContentValues> contactPropertyValues = new ArrayList<>();
        int index = 0;
        for (PersonDTO dto : persons) {
            // The array is sized to persons, so the running index fills every slot exactly once.
            contactsContentValues[index++] = Contacts.dtoToContentValues(dto);
            ContactProperties.dtoToContentValues(dto, contactPropertyValues);
        }

        ContentResolver cr = context.getApplicationContext().getContentResolver();
        if (cr == null) {
            return;
        }
        cr.bulkInsert(Contacts.CONTENT_URI, contactsContentValues);
        // All property rows of all persons go in one bulk insert after the contact rows.
        cr.bulkInsert(ContactProperties.CONTENT_URI,
                contactPropertyValues.toArray(new ContentValues[contactPropertyValues.size()]));
    }
}
