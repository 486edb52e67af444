/*
 * Sets up process-wide services when the app starts and handles network, login and
 * foreground/background events for the whole app. A static block first installs factories and
 * providers into the mail, auth and analytics libraries. onCreate then configures crash reporting,
 * the Dagger component, networking, notification channels, tracking, cache cleanup, React Native,
 * Places and attachment downloads in a fixed order. The application is also NetworkUtil's
 * listener: when a login turns invalid it clears credentials and broadcasts the event. As a
 * process lifecycle observer it keeps a connectivity receiver registered only while the app is in
 * the foreground, publishing changes through sNetworkStatusLiveData. Managed app restrictions are
 * fetched lazily and refreshed by a broadcast receiver.
 */
package com.calvovik.android.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.calendar.Utils;
import com.android.email.activity.setup.EmailPreferenceActivity;
import com.android.email.mail.internet.RIQOAuthAuthenticator;
import com.android.email.preferences.EmailPreferenceMigrator;
import com.android.email.service.AttachmentService;
import com.android.exchange.eas.EasFullSyncOperation;
import com.android.mail.CreateNotificationChannelsService;
import com.android.mail.analytics.Analytics;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.InlineAttachmentViewIntentBuilder;
import com.android.mail.browse.InlineAttachmentViewIntentBuilderCreator;
import com.android.mail.browse.InlineAttachmentViewIntentBuilderCreatorHolder;
import com.android.mail.preferences.BasePreferenceMigrator;
import com.android.mail.preferences.PreferenceMigratorHolder;
import com.android.mail.providers.Account;
import com.android.mail.ui.settings.PublicPreferenceActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvovik.android.R;
import com.calvovik.android.auth.ExchangeAuthenticationFragment;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.database.InsightDatabase;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.util.NotificationChannelUtil;
import com.calvovik.android.di.AppComponent;
import com.calvovik.android.di.ComponentProvider;
import com.calvovik.android.di.DaggerAppComponent;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.EMailAnalyticsTracker;
import com.calvovik.android.utils.LogoutUtil;
import com.calvovik.android.utils.RIQSmartSendProvider;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.chatter.reactnative.InboxReactNativeHost;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/** Lucid specific subclass of Android application. Initializes Lucid related singleton data. */
public class LucidAndroidApplication extends Application implements NetworkUtil.NetworkUtilListener,
        LifecycleObserver, ReactApplication, ComponentProvider {

    /**
     * NetworkChangeReceiver posts "NetworkConnected" or "NetworkDisconnected" here only when
     * connectivity flips; setValue runs on the main thread, where receivers registered without a
     * handler are called.
     */
    public final static MutableLiveData<String> sNetworkStatusLiveData = new MutableLiveData<>();

    static {
        // The static block runs when the class loads, before onCreate, so these holders are filled
        // before any component can ask them for a migrator, builder, token provider, tracker or
        // password cache.
        PreferenceMigratorHolder.setPreferenceMigratorCreator(
                new PreferenceMigratorHolder.PreferenceMigratorCreator() {
                    @Override
                    public BasePreferenceMigrator createPreferenceMigrator() {
                        return new EmailPreferenceMigrator();
                    }
                });
        InlineAttachmentViewIntentBuilderCreatorHolder.setInlineAttachmentViewIntentCreator(
                new InlineAttachmentViewIntentBuilderCreator() {
                    @Override
                    public InlineAttachmentViewIntentBuilder createInlineAttachmentViewIntentBuilder(
                            Account account, long primaryInboxId) {
                        return new InlineAttachmentViewIntentBuilder() {
                            @Override
                            public Intent createInlineAttachmentViewIntent(Context context, String s,
                                                                           ConversationMessage conversationMessage) {
                                return null;
                            }
                        };
                    }
                });
        PublicPreferenceActivity.sPreferenceActivityClass = EmailPreferenceActivity.class;
        // The same DataSourceManager singleton supplies OAuth tokens here and Exchange passwords
        // below.
        RIQOAuthAuthenticator.setsTokenProvider(DataSourceManager.getInstance());
        Analytics.setTracker(new EMailAnalyticsTracker());
        ExchangeAuthenticationFragment.setPasswordCache(DataSourceManager.getInstance());
    }

    private AppComponent mAppComponent;

    /**
     * Created with this application as its context; onCreate may start its context,
     * onLoginTurnedInvalid clears it and getReactNativeHost exposes it.
     */
    private final ReactNativeHost mReactNativeHost = new InboxReactNativeHost(this);

    /**
     * Returns the installed package's versionCode, which is passed to TrackingClient in onCreate;
     * a failed lookup becomes a RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash collection follows a boolean resource; saveSalesforceEASDeviceId checks the same
        // flag before reporting to CrashLogger.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(getResources().getBoolean(R.bool.enableCrashlytics));

        // Built early so getComponent returns a component for the rest of onCreate and for later
        // callers; before this line it returns null.
        setComponent(DaggerAppComponent.factory().create(this));

        // On API 28 and below the AsyncTask pool's core size is raised to at least 5: a core size
        // of 1 becomes 5, while 8 is left alone. A failed cast or resize is only logged.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                int currentCoreThreadSize = executor.getCorePoolSize();
                if (currentCoreThreadSize < 5) {
                    executor.setCorePoolSize(5);
                }
            } catch (Exception e) {
                Log.e("LucidAndroidApplication", "Error increasing AsyncTask thread pool size");
            }
        }

        try {
            // Asks Google Play services to update the security provider; if Play services is
            // missing or needs repair, startup logs the error and continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            Log.e("LucidAndroidApplication", "Error updating security provider", e);
        }

        // The environment URL and the listener are set before any of the network-using steps below
        // run.
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(this,
                "environment_riq"));
        NetworkUtil.setListener(this);
        if (getResources().getBoolean(R.bool.isInternal)) {
            NetworkUtil.enableRequestDebug();
        }

        if (RIQAccount.isLoggedIn(this)) {
            RIQAccount.updateProfileAsync(this);
            NotificationChannelUtil.createEmailTrackingNotificationChannel(this,
                    RIQDefaultSharedPreferences.getInstance(this).getReadReceiptNotificationsFlag());
            Utils.createCalendarNotificationChannel(this);
            if (RIQDefaultSharedPreferences.getInstance(this).isCalvoVikOrganization()) {
                NotificationChannelUtil.createIQCRMNotificationChannel(this,
                        RIQDefaultSharedPreferences.getInstance(this).getCommentNotificationsFlag());
            }
            CreateNotificationChannelsService.enqueueWork(this, new Intent(this,
                    CreateNotificationChannelsService.class));
        }

        EasFullSyncOperation.setSmartSendProvider(RIQSmartSendProvider.getInstance());

        // Device id, version and tablet flag are set on every start; the organization id only when
        // logged in.
        TrackingClient.setUniqueDeviceId(getTrackingUniqueDeviceId());
        TrackingClient.setAppVersion(getAppVersion(this));
        TrackingClient.setIsTablet(UIUtil.isTablet(this));
        if (RIQAccount.isLoggedIn(this)) {
            TrackingClient.setOrganizationId(RIQDefaultSharedPreferences.getInstance(this)
                    .getOrganizationId());
        }

        cleanupSalesforceCacheFiles();

        // Runs on the disk I/O executor, off the main thread; the cutoff is 1000*60*60*24*14 =
        // 1,209,600,000 ms, which still fits in an int.
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                // Remove dismissed insights older than 14 days.
                InsightDatabase database =
                        InsightDatabase.getDatabase(getApplicationContext());
                long twoWeeksAgoMillis = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14);
                database.dismissedInsightDao().deleteAllOlderThan(twoWeeksAgoMillis);
            }
        });

        // If logged in, start creating the React Native context in the background.
        if (RIQAccount.isLoggedIn(this)) {
            // The check keeps a second launch path from starting React context creation twice.
            if (!mReactNativeHost.getReactInstanceManager().hasStartedCreatingInitialContext()) {
                mReactNativeHost.getReactInstanceManager().createReactContextInBackground();
            }
        }

        // Enable WebView debugging only when configured
        if (getApplicationContext().getResources().getBoolean(
                R.bool.enableWebDebug)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        saveSalesforceEASDeviceId();

        try {
            ApplicationInfo
                    ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The Places key comes from manifest meta-data; a failed package lookup is logged and
            // Places is left uninitialized.
            String key = ai.metaData.getString("com.calvovik.android.places.API_KEY");
            Places.initialize(this, key);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("LucidAndroidApplication", "Error getting api key", ex);
        }

        // Registered near the end, so the ON_START handler that registers the network receiver
        // fires only after setup is done.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        SalesforceSDKManager.initNative(getApplicationContext(), LauncherActivity.class);

        //Resume pending attachment downloads
        try {
            // Any exception from resuming downloads is logged so that startup still completes.
            AttachmentService.restartDownloads(this);
        } catch (Exception e) {
            Log.e("LucidAndroidApplication", "Error restarting attachment downloads", e);
        }
    }

    private void saveSalesforceEASDeviceId() {
        // The managed-config value is written only when present; FileWriter truncates, so the
        // private "deviceName" file holds only the newest id.
        String deviceIdString = getAppRestrictions().getString("SFInboxEasDeviceIdentifier");
        if (deviceIdString != null) {
            File file = getApplicationContext().getFileStreamPath("deviceName");

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.write(deviceIdString);
                writer.flush();
            } catch (IOException e) {
                String errorMsg = "Failed to write 'SFInboxEasDeviceIdentifier' to file: " + file.getAbsolutePath();
                Log.e("LucidAndroidApplication", errorMsg);
                // A failed write is always logged, and sent to CrashLogger only when crash
                // collection is enabled.
                if (getResources().getBoolean(R.bool.enableCrashlytics)) {
                    CrashLogger.log(errorMsg);
                    CrashLogger.reportException(e);
                }
            }
        }
    }

    private String getTrackingUniqueDeviceId() {
        // Returns the device id for tracking events stored in shared preferences,
        // generating and persisting a random one on first use.
        SharedPreferences prefs = getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String key = "tracking_unique_device_id";
        String deviceId = prefs.getString(key, null);
        if (deviceId == null) {
            // Generate a value with uppercase hex characters
            deviceId = UUID.randomUUID().toString()
                    .replace("-", "")
                    .toUpperCase(Locale.US);
            // A UUID string of 36 characters loses its 4 dashes, giving 32 hex characters; apply()
            // saves it in the background, and later launches read back the same id.
            prefs.edit().putString(key, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Called through NetworkUtil's listener; the token is cleared and the user logged out before
     * listeners hear of it, and the React host is cleared on the main thread.
     */
    @Override
    public void onLoginTurnedInvalid(String oldToken) {
        // clear the stored auth token
        RIQAccount.clearAuthToken(this, oldToken);
        // log out
        LogoutUtil.logout(false, this);

        // Clear the React Native host on the main thread.
        AppExecutors.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                mReactNativeHost.clear();
            }
        });

        // send a local broadcast to notify the app of the invalid login
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Receivers of this local action get the rejected token under "old_token".
        Intent intent = new Intent("com.calvovik.android.auth/login_required");
        intent.putExtra("old_token", oldToken);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public String authTokenRequested() {
        return RIQAccount.getAuthToken(this);
    }

    @Override
    public boolean shouldUploadCallLog() {
        return RIQDefaultSharedPreferences.getInstance(this).isCalvoVikOrganization();
    }

    @Override
    public boolean isNetworkAvailable() {
        return isNetworkConnected(this);
    }

    /**
     * Connecting counts as connected; a missing ConnectivityManager or no active network gives
     * false. Being static lets the static NetworkChangeReceiver call it.
     */
    private static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    public AppComponent getComponent() {
        return mAppComponent;
    }

    public void setComponent(AppComponent appComponent) {
        mAppComponent = appComponent;
    }

    /**
     * Removes top-level entries of cacheDir/cacheFiles whose lastModified plus 7 days (604,800,000
     * ms) is before now; a file last changed 8 days ago is deleted, one changed 6 days ago stays.
     */
    private void cleanupSalesforceCacheFiles() {
        // Clear out old file attachments from Android's cache directory.
        File parentCacheDir = new File(getCacheDir().getPath(), "cacheFiles");

        if (parentCacheDir.exists() && parentCacheDir.isDirectory()) {
            File[] cachedFiles = parentCacheDir.listFiles();

            long now = System.currentTimeMillis();

            for (File cachedFile : cachedFiles) {
                // Clear out files older than 7 days
                long cachedFileExpiration = cachedFile.lastModified() + (1000 * 60 * 60 * 24 * 7);

                if (cachedFileExpiration < now) {
                    cachedFile.delete();
                }
            }
        }
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    private Bundle mAppRestrictions;

    /**
     * The first call fetches the restrictions and registers a receiver that replaces the cached
     * bundle on every change; later calls return the cache, and each call made while the bundle is
     * non-empty logs "mdm_info_available".
     */
    public Bundle getAppRestrictions() {
        if (mAppRestrictions == null) {
            final RestrictionsManager myRestrictionsMgr =
                    (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
            mAppRestrictions = myRestrictionsMgr.getApplicationRestrictions();

            IntentFilter restrictionsFilter =
                    new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
                @SuppressLint("NewApi")
                @Override
                public void onReceive(Context context, Intent intent) {
                    mAppRestrictions = myRestrictionsMgr.getApplicationRestrictions();
                }
            };

            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }

        if (!mAppRestrictions.isEmpty()) {
            TrackingClient.logEvent("mdm_info_available");
        }

        return mAppRestrictions;
    }

    /**
     * ON_START of the whole process registers the connectivity receiver, and ON_STOP unregisters
     * it, so the two calls always come in pairs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForeground() {
        AiltnTrackingUtil.logEvent(getApplicationContext(),
                "Visible", "Application");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkChangeReceiver, filter);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackground() {
        AiltnTrackingUtil.logEvent(getApplicationContext(),
                "Invisible", "Application");
        unregisterReceiver(mNetworkChangeReceiver);
    }
    /**
     * One receiver instance is reused across foreground periods, so its last known state carries
     * over between registrations.
     */
    final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();
    private static class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Starts true, so a broadcast while online publishes nothing; if the device is offline
         * when the receiver is registered, the first broadcast flips the flag and posts
         * "NetworkDisconnected".
         */
        private boolean mIsNetworkAvailable = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkConnected = isNetworkConnected(context);
            if(mIsNetworkAvailable != isNetworkConnected) {
                mIsNetworkAvailable = isNetworkConnected;
                if(isNetworkConnected) {
                    sNetworkStatusLiveData.setValue("NetworkConnected");
                } else {
                    sNetworkStatusLiveData.setValue("NetworkDisconnected");
                }
            }
        }
    }
}
