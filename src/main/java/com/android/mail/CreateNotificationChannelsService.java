/*
 * Creates an email notification channel for each stored data source whose URI equals one of three
 * account-type strings. For each such source, it looks up the email account by address and then
 * that account's default inbox folder. The inbox's folder preferences supply the enabled flag, the
 * ringtone and the vibrate flag. When no preferences are found, notifications are created enabled,
 * silent of custom ringtone and without vibration. At the end, the TargetSDK26UpdateReceiver
 * component is disabled.
 */
package com.android.mail;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.util.JobIdConstants;
import com.calvovik.android.data.util.NotificationChannelUtil;

import java.util.List;

public class CreateNotificationChannelsService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        if (contentResolver == null) {
            return;
        }
        // All data source rows are loaded, with no selection, and filtered by type in the loop
        // below.
        Cursor cursor = contentResolver.query(DataSources.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            List<DataSource> dataSourceList = DataSources.loadAll(cursor);
            for(DataSource dataSource: dataSourceList){
                String accountType = dataSource.getUri();
                if ("com.calvovik.data.email.google".equals(accountType) || "com.calvovik.data.exchange.ews".equals(accountType)
                        || "com.calvovik.data.office365".equals(accountType)) {
                    String emailAddress = dataSource.getPropertyValue("email");
                    FolderPreferences previousPreferences = getExistingPreferences(emailAddress, contentResolver);

                    // These defaults stay in force when getExistingPreferences returns null.
                    boolean notificationEnabled = true;
                    boolean notificationVibrateEnabled = false;
                    Uri ringtone = null;
                    if (previousPreferences != null) {
                        notificationEnabled = previousPreferences.areNotificationsEnabled();
                        String ringtoneString = previousPreferences.getNotificationRingtoneUri();
                        // A stored ringtone string is parsed into a Uri. A null string leaves
                        // ringtone null.
                        if (ringtoneString != null) {
                            ringtone = Uri.parse(ringtoneString);
                        }
                        notificationVibrateEnabled = previousPreferences.isNotificationVibrateEnabled();
                    }
                    NotificationChannelUtil.createEmailNotificationChannel(getApplicationContext(),
                            emailAddress, notificationEnabled, ringtone, notificationVibrateEnabled);
                }
            }
            // The cursor is closed only after every channel has been created, since loadAll reads
            // from it.
            cursor.close();
        }
        // This runs whether or not the data source query returned a cursor.
        PackageManager packageManager = getApplicationContext().getPackageManager();
        if (packageManager != null) {
            ComponentName componentName = new ComponentName(getApplicationContext(), TargetSDK26UpdateReceiver.class);
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Walks from email address to account, then to UI account row, then to default inbox folder.
     * It builds FolderPreferences for that inbox and returns null if any step finds nothing.
     */
    private FolderPreferences getExistingPreferences(String emailAddress, ContentResolver contentResolver) {
        FolderPreferences previousPreferences = null;
        Account account = Account.restoreAccountWithAddress(getApplicationContext(), emailAddress);
        if (account != null) {
            // Builds the provider URI for the UI view of this account from its row id.
            Uri accountUri = EmailProvider.uiUri("uiaccount", account.mId);
            Cursor accountCursor = contentResolver.query(accountUri, UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            // The fully qualified name separates the UI Account from the emailcommon Account used
            // above.
            com.android.mail.providers.Account uiAccount = null;
            if (accountCursor != null) {
                try {
                    // Only the first row is used. An empty cursor leaves uiAccount null, so no
                    // folder lookup follows.
                    if (accountCursor.moveToFirst()) {
                        uiAccount = com.android.mail.providers.Account.builder().buildFrom(accountCursor);
                    }
                } finally {
                    accountCursor.close();
                }
            }
            // All three must be present, because defaultInbox is itself the URI queried for the
            // folder row.
            if (uiAccount != null && uiAccount.settings != null && uiAccount.settings.defaultInbox != null) {
                Cursor folderCursor = contentResolver.query(uiAccount.settings.defaultInbox, UIProvider.FOLDERS_PROJECTION, null, null, null);
                if (folderCursor != null) {
                    Folder folder = null;
                    try {
                        if (folderCursor.moveToFirst()) {
                            folder = new Folder(folderCursor);
                        }
                    } finally {
                        folderCursor.close();
                    }
                    if (folder != null) {
                        // The preferences are keyed by the UI account's email address and the
                        // inbox folder read above.
                        previousPreferences = new FolderPreferences(getApplicationContext(), uiAccount.getEmailAddress(), folder, true);
                    }
                }
            }
        }
        return previousPreferences;
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CreateNotificationChannelsService.class, JobIdConstants.NOTIFICATION_CHANNELS_SERVICE_JOB_ID, intent);
    }
}
