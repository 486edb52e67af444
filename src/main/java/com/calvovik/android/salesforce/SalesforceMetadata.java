/*
 * Caches Salesforce metadata for the current organization and answers permission questions from
 * it. Static fields hold in-memory copies of the per-object permission map, the favorite objects
 * and all objects by id, and each getter fills its cache lazily from SharedPreferences on first
 * use. refresh, called with an Activity, checks the license at most every ten minutes and then
 * enqueues SalesforceMetadataService. On a background thread, that service fetches objects, task
 * create options and permissions, then writes them back to both SharedPreferences and the static
 * caches. Item types are passed as the ints 0 to 5, mapped to Lead, Contact, Opportunity, Account,
 * Case and Task, and a missing permission entry counts as granted.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQCallback;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.OfflineException;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.util.JobIdConstants;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmDataPermissionsDTO;
import com.calvovik.crmprovider.dto.client.CrmLicenseQueryResultDTO;
import com.calvovik.crmprovider.dto.client.CrmNoAccessReason;
import com.calvovik.crmprovider.dto.client.CrmObjectListDTO;
import com.calvovik.crmprovider.dto.client.CrmPermissionsDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import retrofit2.Response;

public class SalesforceMetadata {
    /**
     * Gson target type for the JSON stored under permissions_string, which is a map from object
     * name to its CrmPermissionsDTO.
     */
    private static final Type TYPE_OBJECT_NAME_TO_CRM_PERMISSIONS_DTO_MAP = TypeToken.getParameterized(Map.class, String.class, CrmPermissionsDTO.class).getType();
    /**
     * Empty means not loaded yet: getPermissionsByObjectIdMap reloads from preferences while it
     * stays empty, and setPermissionsByObjectIdMap never stores an empty map.
     */
    private static Map<String, CrmPermissionsDTO> sPermissionsByObjectIdMap = Collections.emptyMap();
    /**
     * Stays null until favorites are loaded or saved; any non-null value short-circuits
     * getFavoriteObjects.
     */
    private static List<SalesforceCrmObject> sFavoriteObjects = null;
    /**
     * Stays null until the object map is loaded or saved by the service; any non-null value
     * short-circuits getAllObjectsById.
     */
    private static Map<String, SalesforceCrmObject> sAllObjectsById = null;

    private static void setPermissionsByObjectIdMap(Map<String, CrmPermissionsDTO> permissionsByObjectIdMap) {
        // Null or empty input is ignored, so an empty result never replaces a loaded cache.
        if (permissionsByObjectIdMap == null || permissionsByObjectIdMap.isEmpty()) {
            return;
        }
        sPermissionsByObjectIdMap = permissionsByObjectIdMap;
    }

    // Loads the permissions map from the shared preferences when the cached map is empty.
    private static Map<String, CrmPermissionsDTO> getPermissionsByObjectIdMap(final Context appContext) {
        // With nothing stored, the default "{}" parses to an empty map, which the setter ignores,
        // so every later call reads the preferences file again until real data arrives.
        if (sPermissionsByObjectIdMap.isEmpty()) {
            SharedPreferences sfdcPermissionsSharedPreferences = getPermissionsSharedPrefs(appContext);
            String permissionString = sfdcPermissionsSharedPreferences.getString("permissions_string", "{}");
            setPermissionsByObjectIdMap(NetworkUtil.sGson.<Map<String, CrmPermissionsDTO>>fromJson(permissionString, TYPE_OBJECT_NAME_TO_CRM_PERMISSIONS_DTO_MAP));
        }
        return sPermissionsByObjectIdMap;
    }

    /**
     * Maps the item type int to its Salesforce object name and looks it up; an unknown type, or an
     * object absent from the map, gives null, which callers treat as permission granted.
     */
    private static CrmPermissionsDTO getCrmPermissionsByType(final Context appContext, int itemTypes) {
        final Map<String, CrmPermissionsDTO> permissionMap = getPermissionsByObjectIdMap(appContext);
        CrmPermissionsDTO dto = null;
        try {
            switch (itemTypes) {
                case 0:
                    dto = permissionMap.get("Lead");
                    break;
                case 1:
                    dto = permissionMap.get("Contact");
                    break;
                case 2:
                    dto = permissionMap.get("Opportunity");
                    break;
                case 3:
                    dto = permissionMap.get("Account");
                    break;
                case 4:
                    dto = permissionMap.get("Case");
                    break;
                case 5:
                    dto = permissionMap.get("Task");
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            // Dropping the cached map forces the next lookup to rebuild it from the stored JSON.
            sPermissionsByObjectIdMap = Collections.emptyMap(); // Reset permissions map.
        }
        return dto;
    }

    public static boolean canCreate(final Context appContext, int itemTypes) {
        // Non-Salesforce organizations never get create rights, whatever the cached permissions
        // say.
        final boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization();
        if (!isSalesforce) {
            return false;
        }

        CrmPermissionsDTO crmPermissionsDto = getCrmPermissionsByType(appContext, itemTypes);

        // Example: with no stored permissions the map is empty, dto is null and this returns true;
        // with a Lead entry whose isCreateable() is false, canCreate(ctx, 0) returns false.
        return crmPermissionsDto == null || crmPermissionsDto.isCreateable();
    }

    public static boolean canUpdate(final Context appContext, int itemTypes) {
        final boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization();
        if (!isSalesforce) {
            return false;
        }

        CrmPermissionsDTO crmPermissionsDto = getCrmPermissionsByType(appContext, itemTypes);
        // Same pattern as canCreate, using isUpdateable(); a missing entry counts as updateable.
        return crmPermissionsDto == null || crmPermissionsDto.isUpdateable();
    }

    //returns true if at least one of (contact, lead, opp, case) is createable, or, when allowEventTask is set, if task is createable
    public static boolean canCreateAnyType(final Context appContext, boolean allowEventTask) {
        // Checks Contact, Lead, Opportunity and Case in that order and stops at the first true;
        // Account (3) is not part of this check.
        boolean created = SalesforceMetadata.canCreate(appContext, 1)
                || SalesforceMetadata.canCreate(appContext, 0)
                || SalesforceMetadata.canCreate(appContext, 2)
                || SalesforceMetadata.canCreate(appContext, 4);
        if (allowEventTask) {
            // Task (5) is the only type this branch adds to the result.
            created = created || SalesforceMetadata.canCreate(appContext, 1) || SalesforceMetadata.canCreate(appContext, 5);
        }
        return created;
    }

    public static boolean canAddOpportunityContactRole(final Context appContext) {
        // Unlike canUpdate, this skips the Salesforce-organization check and reads the Opportunity
        // entry directly, so with no stored entry it returns true for any organization.
        CrmPermissionsDTO crmPermissionsDto = getCrmPermissionsByType(appContext, 2);
        return crmPermissionsDto == null || crmPermissionsDto.isUpdateable();
    }

    public static boolean canLogActivity(final Context appContext) {
        // If an user can create a task, they can log an activity.
        return SalesforceMetadata.canCreate(appContext, 5);
    }

    public static boolean canView(final Context appContext, int itemTypes) {
        final boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization();
        if (!isSalesforce) {
            return false;
        }
        CrmPermissionsDTO crmPermissionsDto = getCrmPermissionsByType(appContext, itemTypes);
        // Readability follows the same rule: a missing entry counts as readable.
        return crmPermissionsDto == null || crmPermissionsDto.isReadable();
    }

    public static String canCreateReason(final Context appContext, int itemTypes) {
        final boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization();
        if (!isSalesforce) {
            // An empty string means there is no reason to show for non-Salesforce organizations.
            return "";
        }
        CrmPermissionsDTO crmPermissionsDto = getCrmPermissionsByType(appContext, itemTypes);
        final int reasonIndex;
        String reason;
        String objectName = "";
        // With no DTO or no listed reasons the text falls back to NO_ACCESS; otherwise the first
        // reason the set's iterator yields is used, so with several reasons the choice follows
        // that set's iteration order.
        if (crmPermissionsDto == null || crmPermissionsDto.getCreateDisallowedReasons() == null || crmPermissionsDto.getCreateDisallowedReasons().isEmpty()) {
            reasonIndex = CrmNoAccessReason.NO_ACCESS.ordinal();

        } else {
            reasonIndex = crmPermissionsDto.getCreateDisallowedReasons().iterator().next().ordinal();
        }
        // Unknown item types leave objectName empty, so the message is formatted with an empty
        // name.
        switch (itemTypes) {
            case 0:
                objectName = appContext.getString(R.string.leads);
                break;
            case 1:
                objectName = appContext.getString(R.string.contacts);
                break;
            case 2:
                objectName = appContext.getString(R.string.opportunities);
                break;
            case 3:
                objectName = appContext.getString(R.string.accounts);
                break;
            case 4:
                objectName = appContext.getString(R.string.cases);
                break;
            case 5:
                objectName = appContext.getString(R.string.tasks);
                break;
        }
        // The ordinal is turned back into its enum constant; reasons without a case here give an
        // empty string.
        switch (CrmNoAccessReason.values()[reasonIndex]) {
            case NO_ACCESS:
                reason = appContext.getString(R.string.sfdc_permission_no_access, objectName);
                break;
            case NO_READ_ON_ACCOUNT:
                reason = appContext.getString(R.string.sfdc_permission_no_read_on_account, objectName);
                break;
            case NO_READ_ON_CONTACT:
                reason = appContext.getString(R.string.sfdc_permission_no_read_on_contact, objectName);
                break;
            case REQUIRED_CUSTOM_FIELDS:
                reason = appContext.getString(R.string.sfdc_permission_required_custom_fields, objectName);
                break;
            case FIELD_LEVEL_SECURITY:
                reason = appContext.getString(R.string.sfdc_permission_field_level_security, objectName);
                break;
            default:
                reason = "";
        }
        return reason;
    }

    public static boolean canAllowActivities(final Context appContext, String objectId) {
        // An empty id, or an id with no stored entry, counts as allowing activities; only an
        // explicit entry can return false.
        if (!TextUtils.isEmpty(objectId)) {
            CrmPermissionsDTO permissions = getPermissionsByObjectIdMap(appContext).get(objectId);
            if (permissions != null) {
                return permissions.isAllowActivities();
            }
        }
        return true;
    }

    public static boolean isActivityIQEnabled(final Context appContext) {
        // Both conditions must hold; the stored flag defaults to false until savePermissions has
        // run for this organization.
        return RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization() &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_activity_iq_enabled", false);
    }

    public static boolean isEmailTrackingEnabled(final Context appContext) {
        return RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization() &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_email_tracking_enabled", false);
    }

    public static void refresh(final Activity activity, boolean forceRefresh) {
        // Does nothing for non-Salesforce organizations. Otherwise it may fire an asynchronous
        // license check and then always enqueues the metadata service; the callback keeps the
        // Activity so dialogs can be shown on it after the response arrives.
        final Context appContext = activity.getApplicationContext();
        if (!RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization()) {
            return;
        }
        final String orgId = RIQDefaultSharedPreferences.getInstance(appContext).getOrganizationId();
        final SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);

        //check license at most every ten minutes
        long lastChecked = getPermissionsSharedPrefs(appContext).getLong("license_last_checked", 0);
        long now = System.currentTimeMillis();
        // 600000 ms is ten minutes, and with no stored timestamp lastChecked is 0, so the first
        // call always checks. Example: after a check at time t, a call at t+599999 skips and a
        // call at t+600000 checks.
        if (now - lastChecked >= 600000L) {
            salesforceApiService.getLicenseInfo(orgId).enqueue(new IQCallback<CrmLicenseQueryResultDTO>() {
                @Override
                public void networkError(Request request, IOException ex) {
                }

                @Override
                public void noNetworkError(Request request, OfflineException ex) {
                }

                @Override
                public void success(Request request, Response<CrmLicenseQueryResultDTO> httpResponse) {
                    CrmLicenseQueryResultDTO checkResult = httpResponse.body();
                    // A denied license shows a blocking logout dialog, except for demo users; a
                    // null body is ignored.
                    if (checkResult != null && !checkResult.isAllowAccess() && !RIQAccount.isDemoUser(appContext)) {
                        showLicenseError(activity, checkResult.getErrorMessage());
                    }
                }

                @Override
                public void clientError(Request request, com.calvovik.android.data.network.retrofit.Error error) {
                }

                @Override
                public void serverError(Request request, com.calvovik.android.data.network.retrofit.Error error) {
                    // Only this exact 503 status and message pair shows the disconnected dialog;
                    // other server errors, like the empty callbacks above and below, are ignored.
                    if (error != null
                            && TextUtils.equals(error.statusCode, "503")
                            && TextUtils.equals(error.message, "Datasource is not ACTIVE. Status: NEEDSATTENTION")) {
                        showSalesforceOAuthLogoutError(activity);
                    }
                }

                @Override
                public void unauthenticated(Request request, com.calvovik.android.data.network.retrofit.Error error) {
                }

                @Override
                public void unexpectedError(Request request, Throwable throwable) {
                }

            });
            // The timestamp advances when the request is enqueued, not when it succeeds, so a
            // failed check still waits ten minutes before the next one.
            lastChecked = now;
        }
        // Runs on every call; when no check was made it rewrites the old value unchanged.
        getPermissionsSharedPrefs(appContext).edit().putLong("license_last_checked", lastChecked).apply();

        // Start the service
        final Intent intent = new Intent(activity, SalesforceMetadataService.class);
        intent.putExtra("force_refresh", forceRefresh);
        // The service is enqueued regardless of the license check, and forceRefresh is passed
        // through to the permissions request.
        SalesforceMetadataService.enqueueWork(activity, intent);
    }

    private static SharedPreferences getPermissionsSharedPrefs(final Context appContext) {
        // Permissions live in a separate preferences file per organization id, so switching
        // organizations reads a different file.
        final String orgId = RIQDefaultSharedPreferences.getInstance(appContext).getOrganizationId();
        return RIQPreferences.getUserPreferences(appContext,
                "salesforce_permissions_" + orgId);
    }

    public static List<SalesforceCrmObject> getFavoriteObjects(Context appContext, String orgId) {
        List<SalesforceCrmObject> favoriteObject = sFavoriteObjects;
        if (favoriteObject != null) {
            return favoriteObject;
        }
        SharedPreferences sp = RIQPreferences.getUserPreferences(appContext,
                "salesforce_objects");
        String favoriteString = sp.getString("favorite_objects_" + orgId, null);
        if (favoriteString != null) {
            final Type type = TypeToken.getParameterized(List.class, SalesforceCrmObject.class).getType();
            try {
                favoriteObject = NetworkUtil.sGson.fromJson(favoriteString, type);
                sFavoriteObjects = favoriteObject;
                // A stored "null" JSON parses to null, which also leaves the cache null and falls
                // through to the defaults.
                if (favoriteObject != null) {
                    return favoriteObject;
                }
            } catch (JsonParseException e) {
                Log.e("SalesforceMetadata", "Error loading favorite Salesforce Objects", e);
                CrashLogger.reportException(e);
            }
        }
        // Fallback when nothing is stored or parsing fails; these defaults are built fresh on each
        // call and not cached.
        List<SalesforceCrmObject> defaultObjects = new ArrayList<>();
        defaultObjects.add(new SalesforceCrmObject("Lead", "Lead"));
        defaultObjects.add(new SalesforceCrmObject("Opportunity", "Opportunity"));
        defaultObjects.add(new SalesforceCrmObject("Contact", "Contact"));
        return defaultObjects;
    }

    public static List<SalesforceCrmObject> getFavoriteWhatObjects(Context appContext, String orgId) {
        List<SalesforceCrmObject> favoriteObjects = getFavoriteObjects(appContext, orgId);
        List<SalesforceCrmObject> nonDefaultObjects = new ArrayList<>();
        for (SalesforceCrmObject object : favoriteObjects) {
            // Keeps only objects outside the standard names listed here whose permissions allow
            // activities, so Lead, Contact, Opportunity and the others are excluded even when they
            // are favorites.
            if (!(TextUtils.equals(object.mName, "Lead") ||
                    TextUtils.equals(object.mName, "Contact") ||
                    TextUtils.equals(object.mName, "User") ||
                    TextUtils.equals(object.mName, "Task") ||
                    TextUtils.equals(object.mName, "Account") ||
                    TextUtils.equals(object.mName, "Opportunity")) &&
                    canAllowActivities(appContext, object.mId)) {
                nonDefaultObjects.add(object);
            }
        }
        return nonDefaultObjects;
    }

    public static void saveFavoriteObjects(
            Context appContext,
            String orgId,
            List<SalesforceCrmObject> favoriteObjects) {
        SharedPreferences sp = RIQPreferences.getUserPreferences(appContext,
                "salesforce_objects");
        try {
            String favoriteObjectsJson = NetworkUtil.sGson.toJson(favoriteObjects);
            // The list is stored as JSON under a per-organization key, and the cache is updated
            // only after the write is queued; a null list is written by Gson as the string "null",
            // which getFavoriteObjects later reads back as the defaults.
            sp.edit().putString("favorite_objects_" + orgId, favoriteObjectsJson).apply();
            sFavoriteObjects = favoriteObjects;
        } catch (JsonParseException e) {
            Log.e("SalesforceMetadata", "Error saving favorite Salesforce Objects", e);
            CrashLogger.reportException(e);
        }
    }

    public static String getTaskDefaultClosedStatus(Context appContext, String orgId) {
        // Falls back to "Completed" when the service has not stored a value for this organization.
        return RIQPreferences.getUserPreferences(appContext, "salesforce_objects")
                .getString("task_default_closed_status_" + orgId, "Completed");
    }

    public static Map<String, SalesforceCrmObject> getAllObjectsById(Context appContext, String orgId) {
        Map<String, SalesforceCrmObject> allObjectsById = sAllObjectsById;
        if (allObjectsById != null) {
            return allObjectsById;
        }
        SharedPreferences sp = RIQPreferences.getUserPreferences(appContext,
                "salesforce_objects");
        String allObjectsString = sp.getString("all_objects_" + orgId, null);
        if (allObjectsString != null) {
            final Type type = TypeToken.getParameterized(Map.class, String.class, SalesforceCrmObject.class).getType();
            try {
                allObjectsById = NetworkUtil.sGson.fromJson(allObjectsString, type);
                sAllObjectsById = allObjectsById;
                if (allObjectsById != null) {
                    return allObjectsById;
                }
            } catch (JsonParseException e) {
                Log.e("SalesforceMetadata", "Error loading all Salesforce Objects", e);
                CrashLogger.reportException(e);
            }
        }
        // Missing or unparsable data yields an empty map that is not cached, so later calls try
        // the preferences again.
        return Collections.emptyMap();
    }

    private static void showLicenseError(final Activity activity, String msg) {
        // Skips the dialog when there is no Activity or it is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            msg = activity.getString(R.string.sfdc_permission_no_inbox_license);
        }

        // The dialog cannot be cancelled, and its only button broadcasts login_required locally to
        // request logout; the message is wrapped in bold tags and parsed as HTML, so any markup in
        // the server message is rendered too.
        new AlertDialog.Builder(activity, R.style.DestructiveAlertDialogTheme)
                .setCancelable(false)
                .setMessage(Html.fromHtml("<b>" + msg + "</b>"))
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(activity)
                                .sendBroadcast(new Intent("com.calvovik.android.auth/login_required"));
                    }
                })
                .show();
    }

    private static void showSalesforceOAuthLogoutError(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // Unlike the license dialog, this one stays cancelable and uses the default theme.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.salesforce_oauth_access_disconnected)
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            LocalBroadcastManager.getInstance(activity)
                                    .sendBroadcast(new Intent("com.calvovik.android.auth/login_required"));
                        }
                    })
                    .show();
        }
    }

    public static boolean isEmailCaptureEnabled(final Context appContext) {
        // Needs the activity IQ flag and then the email capture flag; the capture flag defaults to
        // true when never set, so capture is on until setEmailEventCaptureEnabled turns it off.
        return RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization() &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_activity_iq_enabled", false) &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_email_capture_enabled", true);
    }

    public static boolean isEventCaptureEnabled(final Context appContext) {
        // Same rule as email capture, using the event capture flag, which also defaults to true.
        return RIQDefaultSharedPreferences.getInstance(appContext).isSalesforceOrganization() &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_activity_iq_enabled", false) &&
                getPermissionsSharedPrefs(appContext).getBoolean("permission_is_event_capture_enabled", true);
    }

    public static void setEmailEventCaptureEnabled(Context appContext, boolean emails, boolean events) {
        // These flags live in the same per-organization file that savePermissions clears, so a
        // later permissions save removes them and the capture getters return to their true
        // default.
        SharedPreferences.Editor editor = getPermissionsSharedPrefs(appContext).edit();
        editor.putBoolean("permission_is_email_capture_enabled", emails);
        editor.putBoolean("permission_is_event_capture_enabled", events);
        editor.apply();
    }

    /**
     * Background worker started by refresh; each job makes blocking network calls in the order
     * objects, task create options, permissions, saving after each stage.
     */
    public static class SalesforceMetadataService extends JobIntentService {
        public static void enqueueWork(Context c, Intent i) {
            // A fixed job id puts repeated refresh calls into one JobIntentService queue.
            enqueueWork(c, SalesforceMetadataService.class, JobIdConstants.SALESFORCE_METADATA_SERVICE_JOB_ID, i);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            final boolean forceReset = intent.getBooleanExtra("force_refresh", false);

            final String orgId = RIQDefaultSharedPreferences.getInstance(this.getApplicationContext()).getOrganizationId();
            final SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);

            //get favorite objects, then all objects
            List<String> objectIds = null;
            List<SalesforceCrmObject> labels = null;

            try {
                // The calls are synchronous because onHandleWork runs off the main thread; only
                // IQHttpException is caught, and a failure in either call leaves labels or
                // objectIds null.
                objectIds = salesforceApiService.favoriteObjects(orgId).execute().body();

                CrmObjectListDTO allLabels = salesforceApiService.allObjects(orgId).execute().body();
                if (allLabels != null && allLabels.getDisplayStringsByObjectIds() != null) {
                    // Each id and display-string pair becomes a SalesforceCrmObject that uses the
                    // display string as its name.
                    labels = new ArrayList<>(allLabels.getDisplayStringsByObjectIds().size());
                    for (Map.Entry<String, String> entry : allLabels.getDisplayStringsByObjectIds().entrySet()) {
                        labels.add(new SalesforceCrmObject(entry.getKey(), entry.getValue()));
                    }
                }
            } catch (IQHttpException ex) {
                Log.e("SalesforceMetadata", "Error getting salesforce objects", ex);
            }

            final Map<String, SalesforceCrmObject> allObjects;
            final List<SalesforceCrmObject> favoriteObjects;
            // Both lists are required; if either is missing, null is saved for both all objects
            // and favorites.
            if (labels != null && objectIds != null) {
                //map id to label
                allObjects = new HashMap<>(labels.size());
                favoriteObjects = new ArrayList<>(objectIds.size());

                for (SalesforceCrmObject label : labels) {
                    allObjects.put(label.mId, label);
                }
                // Favorites keep the server's order and drop ids with no label. Example: ids [A,
                // X] with labels {A: "Alpha"} give one favorite, A named Alpha.
                for (String id : objectIds) {
                    SalesforceCrmObject object = allObjects.get(id);
                    if (object != null) {
                        favoriteObjects.add(new SalesforceCrmObject(id, object.mName));
                    }
                }
            } else {
                allObjects = null;
                favoriteObjects = null;
            }

            //get task create options, specifically for default closed status
            final CrmQueryDTO crmQueryDto = new CrmQueryDTO();
            // Only the Task type is queried, because only its default closed status is used below.
            final LinkedHashSet<String> tasks = new LinkedHashSet<>(1);
            tasks.add("Task");
            crmQueryDto.setTypesString(tasks);
            CrmCreateDataSelectionDTO taskCreateOptions = null;
            try {
                taskCreateOptions = salesforceApiService.getCreateOptions(orgId, crmQueryDto).execute().body();
            } catch (IQHttpException ex) {
                Log.e("SalesforceMetadata", "Error getting task create options", ex);
            }

            //save all the stuff
            saveAllObjects(
                    orgId,
                    allObjects,
                    taskCreateOptions != null && taskCreateOptions.getTaskMetadata() != null ?
                            taskCreateOptions.getTaskMetadata().getDefaultClosedStatus() : "Completed");
            // A null favorites list from a failed fetch is stored as "null" and reads back as the
            // default Lead, Opportunity and Contact list.
            SalesforceMetadata.saveFavoriteObjects(getApplicationContext(), orgId, favoriteObjects);

            //get our permissions for query
            CrmDataPermissionsDTO permissions = null;
            try {
                // A null body still reaches savePermissions, which then stores the default flags
                // and an empty map string.
                permissions = salesforceApiService.getPermissions(orgId, forceReset).execute().body();
                savePermissions(permissions);
            } catch (IQHttpException ex) {
                Log.e("SalesforceMetadata", "Error getting permissions", ex);
            }
        }

        /**
         * Writes the object map and default closed status in one editor and then replaces the
         * cache; a null map is written as the JSON "null", so getAllObjectsById later returns an
         * empty map.
         */
        private void saveAllObjects(String orgId, Map<String, SalesforceCrmObject> allObjectsById, String defaultClosedStatus) {
            SharedPreferences sp = RIQPreferences.getUserPreferences(this.getApplicationContext(),
                    "salesforce_objects");
            try {
                String allObjects = NetworkUtil.sGson.toJson(allObjectsById);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("all_objects_" + orgId, allObjects);
                editor.putString("task_default_closed_status_" + orgId, defaultClosedStatus);
                editor.apply();
                sAllObjectsById = allObjectsById;
            } catch (JsonParseException e) {
                Log.e("SalesforceMetadata", "Error saving all Salesforce Objects", e);
                CrashLogger.reportException(e);
            }
        }

        private void savePermissions(CrmDataPermissionsDTO permissions) {
            // Defaults used when no permissions arrive: amount allowed, every other flag false and
            // an empty JSON map.
            boolean hasAmountPermission = true;
            boolean hasActivityIQPermission = false;
            boolean hasEmailTrackingPermission = false;
            boolean hasCustomRequiredFields = false;
            String permissionsByObjID = "{}";
            if (permissions != null && permissions.getPermissionsString() != null) {
                // The amount flag comes from the Opportunity entry and is true only if its
                // creatable fields include "Amount"; with no Opportunity entry it stays true.
                CrmPermissionsDTO defaultPermissions = permissions.getPermissionsString().get("Opportunity");
                if (defaultPermissions != null) {
                    hasAmountPermission = defaultPermissions.getCreatableFields() != null &&
                            defaultPermissions.getCreatableFields().contains("Amount");
                }
                permissionsByObjID = NetworkUtil.sGson.toJson(permissions.getPermissionsString());
                hasActivityIQPermission = permissions.isActivityIQEnabled();
                hasEmailTrackingPermission = permissions.isReadReceiptEnabled();
                hasCustomRequiredFields = permissions.isEventHasCustomRequiredFields();

                // The setter ignores an empty map, so in that case the in-memory cache keeps its
                // previous content while the stored string becomes "{}".
                setPermissionsByObjectIdMap(permissions.getPermissionsString());
            }
            SharedPreferences.Editor editor = getPermissionsSharedPrefs(this.getApplicationContext()).edit();
            // clear() first removes every key in this organization's file, including
            // license_last_checked and the capture flags from setEmailEventCaptureEnabled, so only
            // the values written below remain.
            editor.clear();
            editor.putBoolean("permission_opportunity_amount", hasAmountPermission);
            editor.putBoolean("permission_is_activity_iq_enabled", hasActivityIQPermission);
            editor.putBoolean("permission_is_email_tracking_enabled", hasEmailTrackingPermission);
            editor.putBoolean("permission_event_has_custom_required_fields", hasCustomRequiredFields);
            editor.putString("permissions_string", permissionsByObjID);
            editor.apply();
        }
    }
}
