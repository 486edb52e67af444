/*
 * Keeps the signed-in account and its profile in static state. The account and auth token come
 * from AccountManager, the token is cached in sApiToken, and profile fields live in a private
 * SharedPreferences file. updateProfileAsync fetches the profile in the background and persists
 * it, and the getters read it back with defaults. Logout clears the token cache and preferences,
 * then removes every account of the app's type. The static fields are created lazily on first use.
 */
package com.calvovik.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.R;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.ProfileDTO;
import com.calvovik.tracking.TrackingClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class RIQAccount {
    private static String sApiToken;
    private static SharedPreferences sSharedPrefs;
    private static AccountManager sAccountManager;
    /**
     * Guards updateProfileAsync so that only one refresh runs at a time.
     */
    private static final AtomicBoolean sUpdatingProfile = new AtomicBoolean(false);

    /**
     * Created from the first context passed in and reused afterwards.
     */
    private static SharedPreferences getSharedPrefs(Context ctx) {
        if (sSharedPrefs == null)
            sSharedPrefs = ctx.getSharedPreferences(
                    "com.calvovik.android.tokencache",
                    Context.MODE_PRIVATE);
        return sSharedPrefs;
    }

    public static boolean isLoggedIn(Context ctx) {
        return getAccount(ctx) != null;
    }

    /**
     * Also creates sAccountManager lazily; getAuthToken relies on this. Returns the first account
     * of the app's type, or null if there is none.
     */
    public static Account getAccount(Context ctx) {
        if (sAccountManager == null)
            sAccountManager = AccountManager.get(ctx);
        Account[] accounts = sAccountManager.getAccountsByType("com.calvovik.android");
        if (accounts == null || accounts.length < 1)
            return null;
        return accounts[0];
    }

    /**
     * Removes the auth token and clears the cached preferences.
     *
     * Calls commit() instead of apply() so that the preferences are cleared
     * before this method returns.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void clearAuthToken(Context ctx, String authToken) {
        TrackingClient.setAPIToken(null);
        sApiToken = null;
        // clear() wipes the whole file, including the stored signature, the delimiter preference
        // and the expired-password time, not only profile data.
        getSharedPrefs(ctx).edit().clear().commit();
        if (sAccountManager == null) {
            sAccountManager = AccountManager.get(ctx);
        }
        sAccountManager.invalidateAuthToken("com.calvovik.android", authToken);
    }

    /**
     * Returns the in-memory token if one is set. Otherwise it does a blocking AccountManager
     * lookup, so callers off the main thread (such as updateProfileAsync) should use it. If the
     * lookup throws, the error is logged and reported, and the method returns whatever sApiToken
     * already held (null when nothing was cached).
     */
    public static String getAuthToken(Context ctx) {
        if (!TextUtils.isEmpty(sApiToken)) {
            return sApiToken;
        }
        Account acct = getAccount(ctx);
        if (acct == null)
            return null;
        try {
            sApiToken = sAccountManager.blockingGetAuthToken(acct, "com.calvovik.android", true);
        } catch (IllegalStateException
                |OperationCanceledException
                |IOException
                |AuthenticatorException ex) {
            Log.e("RIQAccount", "fatal authentication error", ex);
            CrashLogger.reportException(ex);
        }
        return sApiToken;
    }

    /**
     * Only sets the in-memory cache; nothing is written to AccountManager.
     */
    public static void storeAuthToken(String authToken) {
        sApiToken = authToken;
    }

    public static String getUserId(Context ctx) {
        return getSharedPrefs(ctx).getString("user_id", "");
    }

    public static String getProfileId(Context ctx) {
        return getSharedPrefs(ctx).getString("profile_id", "");
    }

    public static String getFullName(Context ctx) {
        return getSharedPrefs(ctx).getString("full_name", "");
    }

    public static String getEMailSignature(Context ctx) {
        String defaultSig = ctx.getString(R.string.sent_from_product_name);
        return getSharedPrefs(ctx).getString("email_signature", defaultSig);
    }

    public static boolean isSignatureDelimiterDisabled(Context ctx) {
        return getSharedPrefs(ctx).getBoolean("pref_disable_email_signature_delimiter", false);
    }

    public static String getEMailAddress(Context ctx) {
        return getSharedPrefs(ctx).getString("email_address", "");
    }

    public static boolean isDemoUser(Context context) {
        return getSharedPrefs(context).getBoolean("is_demo_user", false);
    }

    /**
     * @return Returns true if we have found an email for this user
     * whose domain is salesforce.com, calvovik.com, or salesforceiq.com.
     */
    public static boolean getHasInternalEmail(Context ctx) {
        return getSharedPrefs(ctx).getBoolean("has_internal_email", false);
    }

    public static boolean getHasPassword(Context ctx) {
        return getSharedPrefs(ctx).getBoolean("has_password", false);
    }

    public static int getPasswordAgeDays(Context ctx) {
        return getSharedPrefs(ctx).getInt("password_age", 0);
    }

    public static String getUserType(Context ctx) {
        return getSharedPrefs(ctx).getString("usertype", "");
    }

    public static void setExpiredPasswordShownTime(Context context, long ts) {
        getSharedPrefs(context).edit().putLong("expired_password", ts).apply();
    }

    public static long getExpiredPasswordShownTime(Context context) {
        return getSharedPrefs(context).getLong("expired_password", 0);
    }
    
    public static void updateProfileAsync(final Context ctx) {
        // A call made while a refresh is already running returns at once without doing anything.
        if (!sUpdatingProfile.compareAndSet(false, true))
            return;

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The token is fetched, used for the profile request, then handed to tracking
                // along with the account name, all on the background thread.
                String authToken = getAuthToken(ctx);
                boolean success = updateProfileSync(ctx, authToken);
                TrackingClient.setUserID(getName(ctx));
                TrackingClient.setAPIToken(authToken);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Cleared on the main thread once the task finishes, whether it succeeded or not.
                sUpdatingProfile.set(false);
                if (success) {
                    long now = System.currentTimeMillis();
                    long lastShown = getExpiredPasswordShownTime(ctx);
                    // notify at most once a day
                    if ((now - lastShown) >= 86400000L) {
                        Intent intent = new Intent("com.calvovik.android.auth/password_expired");
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }
                }
            }
        };
        task.executeOnExecutor(AppExecutors.getInstance().networkIO());
    }

    public static boolean updateProfileSync(Context context, String authToken) {
        // A null result (request failed) returns false and leaves the stored profile unchanged.
        ProfileDTO dto = NetworkUtil.getUserInfo(authToken, context);
        if (dto != null) {
            persistProfile(context, dto);
            return true;
        } else {
            return false;
        }
    }

    private static void persistProfile(Context context, ProfileDTO dto) {
        if (dto == null) {
            return;
        }
        // Profile id, user id, full name and email are written only when non-empty, so missing
        // values keep the earlier stored ones. The signature, flags, type and password fields are
        // always overwritten.
        SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        String profileId = dto.getProfileId();
        String userId = dto.getId();
        String fullName = dto.getFullname();
        String email = dto.getEmail();
        // Defaults to 0 when the user flags are missing, which clears every bit checked by
        // hasRichSignature.
        int userFlagsBits = 0;
        if (dto.getUserFlags() != null) {
            userFlagsBits = dto.getUserFlags().getMoreUserFlagBits();
        }
        String emailSignature = dto.getEmailSig();
        if (emailSignature == null) {
            emailSignature = "";
        }

        if (!TextUtils.isEmpty(profileId)) {
            editor.putString("profile_id", profileId);
        }
        if (!TextUtils.isEmpty(userId)) {
            editor.putString("user_id", userId);
        }
        if (!TextUtils.isEmpty(fullName)) {
            editor.putString("full_name", fullName);
        }
        editor.putString("email_signature", emailSignature.trim());
        if (!TextUtils.isEmpty(email)) {
            editor.putString("email_address", email);
        }
        editor.putInt("more_user_flags", userFlagsBits);
        editor.putBoolean("is_demo_user", dto.isDemoUser());
        editor.putString("usertype", dto.getUserType());
        editor.putBoolean("has_password", dto.getHasPassword());
        editor.putInt("password_age", dto.getPasswordAge());

        List<String> emails = dto.getEmails();
        boolean hasInternalEmail = false;

        // Each address is checked against three fixed domain suffixes; the first match sets the
        // flag and stops the loop.
        if (emails != null) {
            for (String e : emails) {
                if (e.endsWith("salesforce.com")
                        || e.endsWith("salesforceiq.com")
                        || e.endsWith("calvovik.com")) {
                    hasInternalEmail = true;
                    break;
                }
            }
        }
        editor.putBoolean("has_internal_email", hasInternalEmail);

        if (dto.getUserFlags() != null && dto.getUserFlags().getMigrationOrgFlags() != null) {
            for (Map.Entry<String, Boolean> entry : dto.getUserFlags().getMigrationOrgFlags().entrySet()) {
                // Stores the negation of each flag: an entry ("abc", true) is written as
                // simple_sharing_abc = false.
                editor.putBoolean("simple_sharing_" + entry.getKey(), !entry.getValue());
            }
        }

        editor.apply();
    }

    public static boolean hasRichSignature(Context context) {
        // For example, 6 & 2 == 2 gives true, while 5 & 2 == 0 gives false. The value is 0 until a
        // profile has been persisted.
        int userFlagsBits = getSharedPrefs(context).getInt("more_user_flags", 0);
        // bit 2 marks rich signature support
        return (userFlagsBits & 2) == 2;
    }

    public static String getName(Context context) {
        Account acct = getAccount(context);
        if (acct == null) {
            return null;
        }
        return acct.name;
    }
    public static void updateSignature(Context context, String sig) {
        SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putString("email_signature", sig);
        editor.apply();
    }

    public static void setSignatureDelimiterDisabled(Context context, boolean isDisabled) {
        SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putBoolean("pref_disable_email_signature_delimiter", isDisabled);
        editor.apply();
    }

    /**
     * Fetches the token first, which may block, so that the same token can be invalidated.
     */
    public static void logout(Context context) {
        logout(context, getAuthToken(context));
    }

    /**
     * Token and preferences are cleared before the accounts are removed. Each account's sync for
     * the contact provider is cancelled, the account is removed without user confirmation, and the
     * token is invalidated again.
     */
    public static void logout(Context context, String authToken) {
        if (sAccountManager == null) {
            sAccountManager = AccountManager.get(context);
        }
        // clear cached token and shared prefs
        clearAuthToken(context, authToken);
        // remove account object
        Account[] array = sAccountManager.getAccountsByType("com.calvovik.android");
        if (array == null) {
            return;
        }
        for (Account a : array) {
            ContentResolver.cancelSync(a, "com.calvovik.android.contactprovider");
            sAccountManager.removeAccountExplicitly(a);
            sAccountManager.invalidateAuthToken("com.calvovik.android", authToken);
        }
    }
}
