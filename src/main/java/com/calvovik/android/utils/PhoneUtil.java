/*
 * Helps start phone calls and follow them up. It checks that some activity handles ACTION_DIAL and
 * opens the dialer with a number, adding a pin when one is given. After a call it can show a
 * dialog offering to log the last stored call. The dialog reads and clears the last-call entry
 * kept in RIQDefaultSharedPreferences and hands a copy to the log-call activity when the user
 * accepts.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.salesforce.SalesforceCallInfo;
import com.calvovik.android.salesforce.SalesforceRecordsByMailActivity;

import java.util.List;

/**
 * Class to help with attempts to make phone calls
 */
public class PhoneUtil {

    /**
     * Returns true if can call phones
     */
    public static boolean canCallPhones(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, as
        // startActivity requires for an implicit intent; any match means dialing is possible.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }

    /**
     * Attempts to dial out to the specified phone number, if possible
     *
     * @return true if call initiated
     */
    public static boolean attemptToDialPhoneNumber(Context context, String regularPhoneNumber, String pin) {
        // Make sure a dialer is available
        if (canCallPhones(context)) {
            String outgoingNumber = regularPhoneNumber;
            // A pin goes after a ';' separator and gets a trailing '#' if it lacks one. Number
            // 5551234 with pin 42 gives 5551234;42#, and pin 42# is left unchanged.
            if (!TextUtils.isEmpty(pin)) {
                outgoingNumber += ";";
                if (!pin.endsWith("#")) {
                    pin += "#";
                }
                outgoingNumber += pin;
            }
            // opaquePart encodes the number, so characters such as '#' stay part of it instead of
            // starting a URI fragment.
            Uri uri = new Uri.Builder().scheme("tel").opaquePart(outgoingNumber).build();
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            context.startActivity(intent);
            return true;
        } else {
            // Without a dialer the user sees a short toast and false is returned.
            Toast.makeText(context, R.string.can_not_make_phone_calls, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Prompt user to log a call to Salesforce if it's time to ask for that and it's applicable
     */
    public static void logCallPrompt(final Context context, LayoutInflater layoutInflater) {

        final RIQDefaultSharedPreferences holder = RIQDefaultSharedPreferences.getInstance(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Nothing is shown without telephony service, while the phone is not idle, or when no last
        // call was stored.
        if (telephonyManager == null || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE || !holder.hasLastLogCall()) {
            // don't ask to log during a call or when there's no pref set for it
            return;
        }

        final SalesforceCallInfo salesforceCallInfo = holder.getLastSalesForceLogCall();
        if (salesforceCallInfo.mEmail != null || salesforceCallInfo.mPhone != null) {
            // The stored call is cleared before the dialog is shown, so it is offered once. If
            // both email and phone are null, the entry stays stored and no dialog appears.
            holder.clearLastLogCall();
            View noTitle = new View(context);
            noTitle.setVisibility(View.GONE);
            View view = layoutInflater.inflate(R.layout.salesforce_dialog_log_call, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCustomTitle(noTitle)
                    .setView(view)
                    .setPositiveButton(R.string.log_call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes a new call info object copied from the stored email,
                            // timestamp and phone; the negative button only dismisses.
                            SalesforceRecordsByMailActivity.startLogCall(context, new SalesforceCallInfo(salesforceCallInfo.mEmail, salesforceCallInfo.mTimestamp, salesforceCallInfo.mPhone));
                        }
                    })
                    .setNegativeButton(R.string.no, null);
            builder.show();
        }
    }
}
