/*
 * Static helpers that connect the app to the Salesforce mobile app and to CRM metadata. They build
 * salesforce1 URIs for object types and record ids, launch them, and offer an install dialog when
 * nothing can handle them. They map three-character id prefixes and integer object-type codes to
 * type names, icons and labels, pick subtitle lines for people and accounts, and assemble the
 * lookup query whose type list and date window come from preferences and SalesforceMetadata.
 * Several methods share one set of integer codes: 0 Lead, 1 Contact, 2 Opportunity, 3 Account, 4
 * Case and 5 Task, and uriForObjectType also accepts -1 for the generic home screen.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.calvovik.android.R;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.crmprovider.dto.client.CrmAccountDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

public class SalesforceUtil {
    /**
     * Fixed deep links to each object type's home screen in the Salesforce app; uriForObjectType
     * chooses among them by code.
     */
    public static final Uri SALESFORCE1_URI_OPPORTUNITY =
            Uri.parse("salesforce1://sObject/Opportunity/home");
    public static final Uri SALESFORCE1_URI_CONTACT =
            Uri.parse("salesforce1://sObject/Contact/home");
    public static final Uri SALESFORCE1_URI_LEAD =
            Uri.parse("salesforce1://sObject/Lead/home");
    public static final Uri SALESFORCE1_URI_TASK =
            Uri.parse("salesforce1://sObject/Task/home");
    public static final Uri SALESFORCE1_URI_CASE =
            Uri.parse("salesforce1://sObject/Case/home");
    public static final Uri SALESFORCE1_URI_ACCOUNT =
            Uri.parse("salesforce1://sObject/Account/home");
    public static final Uri SALESFORCE1_URI =
            Uri.parse("salesforce1://sObject/home");

    /**
     * Treats the non-empty fields company, email and title, in that order, as a list and returns
     * the one at position. Empty fields are skipped and take no index. With an empty company and
     * both email and title set, position 0 gives the email, 1 the title and 2 null. The person
     * argument must not be null.
     */
    public static String getPersonSubtitle(final int position, final CrmPersonDTO person) {
        int index = 0;
        if (!TextUtils.isEmpty(person.getCompany())) {
            if (position == index) return person.getCompany();
            index++;
        }
        if (!TextUtils.isEmpty(person.getEmail())) {
            if (position == index) return person.getEmail();
            index++;
        }
        if (!TextUtils.isEmpty(person.getTitle())) {
            if (position == index) return person.getTitle();
        }
        return null;
    }

    /**
     * Uses the same scheme as getPersonSubtitle over industry and then website. With only a
     * website set, position 0 returns it and any other position returns null.
     */
    public static String getAccountSubtitle(final int position, final CrmAccountDTO account) {
        int index = 0;
        if (!TextUtils.isEmpty(account.getIndustry())) {
            if (position == index) return account.getIndustry();
            index++;
        }
        if (!TextUtils.isEmpty(account.getWebsite())) {
            if (position == index) return account.getWebsite();
        }
        return null;
    }

    /**
     * Opens uri with an ACTION_VIEW intent in a new task. If no installed app handles it, the
     * method records an install_s1 page view and shows a dialog. The dialog's install button opens
     * the app's store page, and its cancel button only logs the click.
     */
    public static void launchSalesforceActivity(final Activity activity, final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            TrackingClient.logPageView("install_s1");
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.install_salesforce)
                    .setMessage(R.string.salesforce_required)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TrackingClient.logClick("install_salesforce1", "install_s1");
                            activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.salesforce.chatter")));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TrackingClient.logClick("cancel", "install_s1");
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds a record view URI for objectId, tagged with the signed-in organisation and user ids
     * from preferences as s1oid and s1uid. All three values go through NetworkUtil.encodeUri
     * before concatenation.
     */
    public static Uri salesforceUriForObjectId(final Context context, final String objectId) {
        final String orgId = NetworkUtil.encodeUri(RIQDefaultSharedPreferences
                .getInstance(context).getOrganizationSalesforceId());
        final String userSalesforceId = NetworkUtil.encodeUri(RIQDefaultSharedPreferences
                .getInstance(context).getOrganizationSalesforceUserId());
        return Uri.parse("salesforce1://sObject/" + NetworkUtil.encodeUri(objectId) +
                "/view?s1uid=" + userSalesforceId + "&s1oid=" + orgId);
    }

    /**
     * Task and Event records cannot be opened in the record overview.
     *
     * @param objectId Salesforce object id
     * @return true unless the object is a Task or an Event.
     */
    public static boolean isRecordOverviewAbleToOpen(final String objectId) {
        // Both checks go through getTypeForObjectId, so objectId needs at least three characters.
        // An unknown prefix maps to an empty string and yields true.
        return (!getTypeForObjectId(objectId).equals("Task") &&
                !getTypeForObjectId(objectId).equals("Event"));
    }

    public static boolean isSalesforceUri(final Uri uri) {
        // The scheme serves as the regular expression and the literal salesforce1 as the input, so
        // a scheme of exactly salesforce1 returns true.
        return "salesforce1".matches(uri.getScheme());
    }

    /**
     * Any code outside -1 to 5 leaves uri null and returns null.
     */
    public static Uri uriForObjectType(final int type) {
        Uri uri = null;
        switch (type) {
            case 1:
                uri = SALESFORCE1_URI_CONTACT;
                break;

            case 0:
                uri = SALESFORCE1_URI_LEAD;
                break;

            case 2:
                uri = SALESFORCE1_URI_OPPORTUNITY;
                break;

            case 4:
                uri = SALESFORCE1_URI_CASE;
                break;

            case 5:
                uri = SALESFORCE1_URI_TASK;
                break;

            case 3:
                uri = SALESFORCE1_URI_ACCOUNT;
                break;

            case -1:
                uri = SALESFORCE1_URI;
                break;
        }
        return uri;
    }

    /**
     * Returns the Inbox FAQ help page only for a 403 whose message is non-null and does not
     * contain Inbox License. Every other combination returns null, including a 403 with a null
     * message.
     */
    public static String getHelpUrlForStatusCode(int statusCode, String message) {
        if (statusCode == 403 && message != null) {
            if (!message.contains("Inbox License")) {
                return "https://help.salesforce.com/apex/HTViewSolution?urlname=Salesforce-Inbox-FAQ&language=en_US";
            }
        }
        return null;
    }

    /**
     * Fills a lookup query with the given emails, the viewable favourite types from buildTypes,
     * the hide-internal preference, and a date window set by the past-month and future-month
     * preferences.
     */
    public static CrmQueryDTO buildCrmQueryForLookup(final Context context, List<String> emailAddresses) {
        final CrmQueryDTO query = new CrmQueryDTO();
        query.setEmailAddresses(emailAddresses);
        final LinkedHashSet<String> types = SalesforceUtil.buildTypes(context);

        final RIQDefaultSharedPreferences prefs =
                RIQDefaultSharedPreferences.getInstance(context);
        
        // Today's local calendar date is copied into a UTC calendar at midnight, so both window
        // edges fall on UTC midnights rather than local ones.
        Calendar now = Calendar.getInstance();
        Calendar newTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        newTime.set(now.get(Calendar.YEAR),
        		    now.get(Calendar.MONTH),
        		    now.get(Calendar.DAY_OF_MONTH),
        		    0,0,0);
        newTime.set(Calendar.MILLISECOND, 0);
        // Steps back the configured number of past months. With 3 past months, this lands on UTC
        // midnight three months before today's local date.
        newTime.add(Calendar.MONTH, -prefs.getSFDCRecordQueryFilterPastMonths());
        Calendar pastDate = Calendar.getInstance(TimeZone.getDefault());
        // Subtracting one millisecond puts the lower bound just before that midnight instead of on
        // it. The default-zone calendar only carries the instant, and its zone does not change the
        // millisecond value.
        pastDate.setTimeInMillis(newTime.getTimeInMillis()-1);

        // newTime already sits the past months back, so adding past plus future months lands the
        // future months after today's UTC midnight. With 3 past and 1 future, it moves forward 4
        // months and ends one month ahead.
        newTime.add(Calendar.MONTH, prefs.getSFDCRecordQueryFilterPastMonths() + prefs.getSFDCRecordQueryFilterFutureMonths());
        Calendar futureDate = Calendar.getInstance(TimeZone.getDefault());
        futureDate.setTimeInMillis(newTime.getTimeInMillis());
        query.setExternalOnly(prefs.isSFDCRecordQueryFilterHideInternal());
        query.setLowerBoundDate(pastDate.getTimeInMillis());
        query.setUpperBoundDate(futureDate.getTimeInMillis());
        query.setTypesString(types);
        return query;
    }

    /**
     * Walks the organisation's favourite objects in order. Contact, Lead, Opportunity and Case are
     * kept only when SalesforceMetadata.canView passes for their codes 1, 0, 2 and 4; any other id
     * is added without a check. The LinkedHashSet keeps the favourites' order and drops repeated
     * ids.
     */
    public static LinkedHashSet<String> buildTypes(final Context context) {
        List<SalesforceCrmObject> temp =
                SalesforceMetadata.getFavoriteObjects(context,
                        RIQDefaultSharedPreferences.getInstance(context).getOrganizationId());
        LinkedHashSet<String> types = new LinkedHashSet<>();

        for (final SalesforceCrmObject s : temp) {
            switch (s.mId) {
                case "Contact":
                    if (SalesforceMetadata.canView(context, 1)) {
                        types.add("Contact");
                    }
                    break;
                case "Lead":
                    if (SalesforceMetadata.canView(context, 0)) {
                        types.add("Lead");
                    }
                    break;
                case "Opportunity":
                    if (SalesforceMetadata.canView(context, 2)) {
                        types.add("Opportunity");
                    }
                    break;
                case "Case":
                    if (SalesforceMetadata.canView(context, 4)) {
                        types.add("Case");
                    }
                    break;
                default:
                    types.add(s.mId);

            }
        }
        return types;
    }

    /**
     * Removes, in place, each type for which canAllowActivities is false, then returns the same
     * set instance, so the caller's set changes too.
     */
    public static LinkedHashSet<String> filterTypesForAllowedActivities(
            final Context context, final LinkedHashSet<String> types) {

        for (Iterator<String> iter = types.iterator(); iter.hasNext(); /* 'next' called in loop */ ) {
            final String i = iter.next();
            if (!SalesforceMetadata.canAllowActivities(context, i)) {
                // Removing through the iterator avoids the ConcurrentModificationException that a
                // direct types.remove would raise mid-loop.
                iter.remove();
            }
        }
        return types;
    }

    /**
     * Maps the first three characters of a record id to its object type name; for example, 00Q123
     * gives Lead. Unlisted prefixes give an empty string. An id shorter than three characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String getTypeForObjectId(String keyPrefix) {
        switch (keyPrefix.substring(0, 3)) {
            case "001":
                return "Account";
            case "003":
                return "Contact";
            case "005":
                return "User";
            case "006":
                return "Opportunity";
            case "00Q":
                return "Lead";
            case "00T":
                return "Task";
            case "00U":
                return "Event";
            case "00l":
                return "Folder";
            case "605":
                return "Product2";
            case "500":
                return "Case";
            case "0Q0":
                return "Quote";
            case "501":
                return "Solution";
            case "701":
                return "Campaign";
            case "02i":
                return "Asset";
            case "800":
                return "Contract";
            case "801":
                return "Order";
        }
        return "";
    }

    /**
     * Null and unlisted type names both fall back to the round custom icon.
     */
    public static int getSquareDrawableForTypeId(String typeId) {
        if (typeId == null) {
            return R.drawable.sfdc_custom_round;
        }
        switch (typeId) {
            case "User":
                return R.drawable.ic_sfdc_user_square_28;
            case "Account":
                return R.drawable.ic_sfdc_account_square_28;
            case "Lead":
                return R.drawable.ic_sfdc_lead_square_28;
            case "Opportunity":
                return R.drawable.ic_sfdc_opportunity_square_28;
            case "Contact":
                return R.drawable.ic_sfdc_contact_square_28;
            case "Campaign":
                return R.drawable.ic_sfdc_campaign_square_28;
            case "Event":
                return R.drawable.ic_sfdc_event_square_28;
            case "Case":
                return R.drawable.ic_sfdc_case_square_28;
            case "Product2":
                return R.drawable.ic_sfdc_product_square_28;
            case "Task":
                return R.drawable.ic_sfdc_tasks_square_28;
            case "Solution":
                return R.drawable.ic_sfdc_solution_square_28;
            case "Quote":
                return R.drawable.ic_sfdc_quote_square_28;
            case "Folder":
                return R.drawable.ic_sfdc_folder_square_28;
            case "Asset":
                return R.drawable.ic_sfdc_asset_square_28;
            case "Contract":
                return R.drawable.ic_sfdc_contract_square_28;
            case "Order":
                return R.drawable.ic_sfdc_order_square_28;
        }
        return R.drawable.sfdc_custom_round;
    }

    /**
     * Only User and Campaign get localised labels; any other name is returned unchanged. typeId
     * must not be null, since a switch on a null String throws NullPointerException.
     */
    public static String getNameForObjectTypeId(final Context context, final String typeId) {
        switch (typeId) {
            case "User":
                return context.getString(R.string.salesforce_type_user);
            case "Campaign":
                return context.getString(R.string.salesforce_type_campaign);
        }
        return typeId;
    }

    /**
     * Codes outside 0 to 5 leave resId at 0, which is not a usable resource id.
     */
    public static int getDisplayStringResByObjectType(final int objectType) {
        int resId = 0;
        switch (objectType) {
            case 4:
                resId = R.string.sfdc_case;
                break;
            case 0:
                resId = R.string.lead;
                break;
            case 2:
                resId = R.string.opportunity;
                break;
            case 5:
                resId = R.string.sfdc_task;
                break;
            case 1:
                resId = R.string.contact;
                break;
            case 3:
                resId = R.string.account;
                break;
        }

        return resId;
    }

    /**
     * Uses the same codes as getDisplayStringResByObjectType and likewise returns 0 for any other
     * code.
     */
    public static int getSquareIconByObjectType(final int objectType) {
        int resId = 0;
        switch (objectType) {
            case 4:
                resId = R.drawable.ic_sfdc_case_square_28;
                break;
            case 0:
                resId = R.drawable.ic_sfdc_lead_square_28;
                break;
            case 2:
                resId = R.drawable.ic_sfdc_opportunity_square_28;
                break;
            case 5:
                resId = R.drawable.ic_sfdc_tasks_square_28;
                break;
            case 1:
                resId = R.drawable.ic_sfdc_contact_square_28;
                break;
            case 3:
                resId = R.drawable.ic_sfdc_account_square_28;
                break;
        }

        return resId;
    }

    /**
     * Builds the create-record menu in the order contact, lead, opportunity, case and, when
     * showTasks is set, task. Items the user cannot create are still listed, but they are marked
     * disabled with an info end icon. The last constructor argument is the object-type code the
     * item stands for.
     */
    public static ArrayList<BottomSheetItem> getCreateDialogItems(final Context context, final boolean showTasks) {
        // Capacity 5 matches the most items this method can add.
        final ArrayList<BottomSheetItem> items = new ArrayList<>(5);

        BottomSheetItem contactItem = new BottomSheetItem(context, R.string.contact, R.drawable.ic_sfdc_contact_square_28, 1);
        if (!SalesforceMetadata.canCreate(context, 1)) {
            contactItem.mEndIcon = R.drawable.ic_info_24_cadet_blue;
            contactItem.mDisabled = true;
        }
        items.add(contactItem);

        BottomSheetItem leadItem = new BottomSheetItem(context, R.string.lead, R.drawable.ic_sfdc_lead_square_28, 0);
        if (!SalesforceMetadata.canCreate(context, 0)) {
            leadItem.mEndIcon = R.drawable.ic_info_24_cadet_blue;
            leadItem.mDisabled = true;
        }
        items.add(leadItem);

        BottomSheetItem opportunityItem = new BottomSheetItem(context, R.string.opportunity, R.drawable.ic_sfdc_opportunity_square_28, 2);
        if (!SalesforceMetadata.canCreate(context, 2)) {
            opportunityItem.mEndIcon = R.drawable.ic_info_24_cadet_blue;
            opportunityItem.mDisabled = true;
        }
        items.add(opportunityItem);

        BottomSheetItem caseItem = new BottomSheetItem(context, R.string.sfdc_case, R.drawable.ic_sfdc_case_square_28, 4);
        if (!SalesforceMetadata.canCreate(context, 4)) {
            caseItem.mEndIcon = R.drawable.ic_info_24_cadet_blue;
            caseItem.mDisabled = true;
        }
        items.add(caseItem);

        if (showTasks) {
            BottomSheetItem taskItem = new BottomSheetItem(context, R.string.sfdc_task,
                    R.drawable.ic_sfdc_tasks_square_28, 5);
            if (!SalesforceMetadata.canCreate(context, 5)) {
                taskItem.mEndIcon = R.drawable.ic_info_24_cadet_blue;
                taskItem.mDisabled = true;
            }
            items.add(taskItem);
        }

        return items;
    }

}
