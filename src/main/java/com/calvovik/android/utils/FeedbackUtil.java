/*
 * Builds a support email as an ACTION_SEND intent and starts whichever activity handles it. The
 * body lists device maker and model, OS level and release, carrier, organization type and name,
 * and the app's version code. The organization type and subject line come from flags in
 * RIQDefaultSharedPreferences, and the version code is read through PackageManager.
 */
package com.calvovik.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;

public class FeedbackUtil {

    /**
     * Creates a feedback Intent and launches the activity. Device, OS, carrier, organization and build
     * information is added to the message body.
     *
     * @param activity
     *          The current activity.
     * @param supportEmailAddress
     *          The support address for this app.
     */
    public static void sendFeedback(Activity activity, String supportEmailAddress) {
        final int appVersionCode = getAppVersionCode(activity);
        final TelephonyManager manager = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        String carrier = manager.getNetworkOperatorName();
        // An empty or null operator name is written as N/A so the Carrier line is not blank.
        if (TextUtils.isEmpty(carrier)) {
            carrier = "N/A";
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmailAddress});

        // The checks run in order, so the no-organization flag wins over the others. Only the
        // second branch changes the subject line, and when no flag matches the type is Unknown.
        boolean noOrganization =  RIQDefaultSharedPreferences.getInstance(activity).isNoOrganization();
        String orgType;
        String appSubject = "Android SalesforceIQ Issue";
        if (noOrganization) {
            orgType = "None";
        } else if (RIQDefaultSharedPreferences.getInstance(activity).isSalesforceOrganization()) {
            orgType = "Salesforce";
            appSubject = "Android SalesforceIQ for Sales Cloud Issue";
        } else if (RIQDefaultSharedPreferences.getInstance(activity).isCalvoVikOrganization()) {
            orgType = "SalesforceIQ";
        } else {
            orgType = "Unknown";
        }

        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appSubject);
        // The body is HTML with <br /> line breaks. The same string goes into both the HTML and
        // the plain text extras, so a client reading either extra gets identical content.
        String messageBody = "<br /><br /><div>Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br />" +
                "OS Version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")<br />" +
                "Carrier: " + carrier + "<br />" +
                "Organization Type: " + orgType + "<br />" +
                "Organization Name: " + RIQDefaultSharedPreferences.getInstance(activity).getOrganizationName() + "<br />" +
                "Build: " + appVersionCode + "<br />";
        sendIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, messageBody);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
        activity.startActivity(sendIntent);
    }

    private static int getAppVersionCode(Activity activity) {
        int result;
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Flag 0 asks for no extra package details because only versionCode is read; if the
            // app's own package lookup throws, -1 is returned instead.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            result = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // will never happen
            result = -1;
        }
        return result;
    }
}
