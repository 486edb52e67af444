/*
 * Handles an FCM token passed in the "fcm_token" Intent extra. It sends the token to the backend
 * when it differs from the stored token or a re-register flag is set, then subscribes to the fixed
 * topics and records the outcome in the default user preferences. Callers queue the work through
 * enqueueWork(), and onHandleWork() runs it on the job's background thread. Any failure marks the
 * token as unsent and sets the re-register flag so the next run tries again, and each run ends
 * with a "registrationComplete" local broadcast.
 */
package com.calvovik.android.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.util.JobIdConstants;
import com.calvovik.android.data.util.RIQLogTracer;

import java.io.IOException;

public class RegistrationIntentService extends JobIntentService
{
    private static final String[] TOPICS = {"global"};
    private final RIQLogTracer mLogTracer = new RIQLogTracer("FirebaseRegIntentSvc", 70);

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the same job id from JobIdConstants.
        enqueueWork(context, RegistrationIntentService.class, JobIdConstants.REGISTRATION_INTENT_SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        SharedPreferences.Editor prefEditor = RIQPreferences.getDefaultUserPreferences(this).edit();

        try
        {
            // String literals are interned, so this block locks one object shared by every run in
            // the process.
            synchronized ("FirebaseRegIntentSvc")
            {
                String token = intent.getStringExtra("fcm_token");
                if (TextUtils.isEmpty(token))
                {
                    CrashLogger.reportException(new Throwable("Failed to get token from Intent extra"));
                    // Throwing routes to the catch below, which clears the stored token and sets
                    // the re-register flag.
                    throw new Exception("Failed to get token from Intent extra!");
                }

                String oldToken = getFcmToken(this);
                // Defaults to true, so a device with no flag stored sends its token even when it
                // matches the stored one.
                boolean reregisterFcmToken = RIQPreferences.getDefaultUserPreferences(this)
                                                           .getBoolean("reregister_fcm_token",
                                                                   true);
                if (!TextUtils.equals(oldToken, token) || reregisterFcmToken)
                {
                    boolean sentToServer = sendRegistrationToServer(getApplicationContext(), token);
                    mLogTracer.log(8, "FCM Registration Token for '%s': %b", token, sentToServer);
                    if (!sentToServer)
                    {
                        CrashLogger.reportException(new Throwable("Failed to register FCM token to backend: " + token));
                        throw new Exception("Failed to register token to backend: " + token);
                    }

                    subscribeTopics();
                    // Saved only after the backend accepted the token, so a stored fcm_token means
                    // it was sent; clearing the flag stops re-sending an unchanged token.
                    prefEditor.putBoolean("sentTokenToServer", true)
                              .remove("gcm_token")
                              .putString("fcm_token", token)
                              .putBoolean("reregister_fcm_token", false)
                              .apply();
                }
            }
        }
        catch (Exception ex)
        {
            // if an exception occurred while fetching the token or server registration,
            // don't set sentTokenToServer to true
            mLogTracer.log(2, ex, "Failed to complete FCM registration token refresh");
            // Removing fcm_token makes the next run see a changed token, and the flag forces a
            // send either way.
            prefEditor.putBoolean("sentTokenToServer", false)
                      .putBoolean("reregister_fcm_token", true)
                      .remove("fcm_token")
                      .apply();
            CrashLogger.reportException(new Throwable("Failed to register FCM token to backend: " + ex.getMessage(),
                                                      ex));
        }

        // Notify UI that registration is complete
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    public static String getFcmToken(Context context) {
        // Returns an empty string when nothing is stored, which never equals a non-empty new
        // token.
        return RIQPreferences.getDefaultUserPreferences(context).getString("fcm_token", "");
    }

    private boolean sendRegistrationToServer(Context context, String token) {
        return NetworkUtil.postPushRegId(RIQAccount.getAuthToken(context), token, context);
    }

    private void subscribeTopics() throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
