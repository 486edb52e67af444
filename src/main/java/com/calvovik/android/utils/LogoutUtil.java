/*
 * Signs the user out by wiping local state in one pass: the auth cache, accounts, a notification
 * channel, saved web form and login data, two content providers, several preference stores, cached
 * record responses, tutorial state and the connected organization id. The API and FCM tokens are
 * read first so that the optional signout request can still send them after everything else is
 * cleared. Afterwards the environment URL is reset to its default and the network API is reset.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.webkit.WebViewDatabase;

import com.android.email.InsightSyncPreferences;
import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.preferences.EwsMessageIdSyncPreferences;
import com.android.email.provider.EmailProvider;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.MailAppProvider;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.util.NotificationChannelUtil;
import com.calvovik.android.fcm.RegistrationIntentService;
import com.calvovik.android.ui.cling.TutorialStateStore;
import com.calvovik.dto.client.APIResult;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.network.SalesforceMetadataSource;
import com.salesforce.network.SalesforcePrimaryRecordSource;

/**
 * Util class for Logging Out of sidebar
 *
 */
public class LogoutUtil {

    /**
     * Static, so it keeps the result of the most recent signout request across calls.
     */
    private static APIResult apiResult;

    // Logout
    public static APIResult logout(boolean shouldCallsignout, Context mContext) {
        // Captured here because the account logout and the preference clears run before signout.
        String apiToken = NetworkUtil.authTokenRequested();
        String fcmToken = RegistrationIntentService.getFcmToken(mContext);

        AuthenticationCache.getInstance().reset();
        DataSourceManager.getInstance().removeAllAccounts(mContext);
        NotificationChannelUtil.deleteNotificationChannel(mContext, "IQCRM_CHANNEL");
        TrackingClient.setAPIToken(null);

        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(mContext);
        webViewDatabase.clearFormData();
        webViewDatabase.clearHttpAuthUsernamePassword();
        webViewDatabase.clearUsernamePassword();

        RIQContentProvider.clearAllData(mContext);
        EmailProvider.deleteData(mContext, true);

        RIQPreferences.getUserPreferences(mContext, "SyncData").edit().clear().apply();
        RIQPreferences.getUserPreferences(mContext, "sidebar_env").edit().clear().apply();
        // Removes everything in the default shared preferences except the admin environment
        // setting.
        RIQDefaultSharedPreferences.getInstance(mContext).clearAllExceptAdminEnvironment();

        SalesforceMetadataSource.getInstance(mContext).clearAllCachedResponses();
        SalesforcePrimaryRecordSource.getInstance(mContext).clearAllCachedResponses();

        RIQPreferences.getUserPreferences(mContext, "ListFilters").edit().clear().apply();
        TutorialStateStore.newInstance(mContext).clearAll();

        AuthenticatorActivity.clearConnectedOrganizationId();

        MailPrefs.get(mContext).clearEmailForRemoteWipeRequest();
        MailAppProvider.getInstance().clearPreferences();
        InsightSyncPreferences.clearAllPrefs(mContext);
        EwsMessageIdSyncPreferences.clearAllPrefs(mContext);

        RIQPreferences.getDefaultUserPreferences(mContext).edit().clear().apply();
        RIQAccount.logout(mContext);

        if(shouldCallsignout) {
            apiResult = NetworkUtil.signout(mContext, apiToken, fcmToken);
        }

        // Environment preferences are cleared after signout has used them, so the URL read next is the default one.
        EnvironmentPreferenceFragment.clearEnvironmentPreferences(mContext);
        // NetworkUtil is pointed at the freshly read default URL before NetworkApi is reset, so
        // the reset happens after the environment has changed.
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(mContext, "environment_riq"));

        NetworkApi.getInstance().reset();

        // When shouldCallsignout is false no request is made, and the static field is returned as
        // it stands.
        return apiResult;

    }

}
