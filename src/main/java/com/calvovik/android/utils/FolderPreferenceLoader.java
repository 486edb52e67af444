/*
 * Builds, on a background thread, a map from each given email address to the FolderPreferences of
 * that account's default inbox. For each address it restores the stored account, queries its UI
 * account row, follows the account's default-inbox URI to read the inbox folder row, and wraps the
 * result. Any failed step leaves that address mapped to null.
 */
package com.calvovik.android.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the FolderPreferences for a list of email addresses.
 */
public class FolderPreferenceLoader extends AsyncTaskLoader<Map<String, FolderPreferences>> {

    /**
     * Held by reference and iterated on the background thread on each load.
     */
    private final List<String> mEmails;

    public FolderPreferenceLoader(Context context, List<String> emails) {
        super(context);
        mEmails = emails;
    }

    @Override
    public Map<String, FolderPreferences> loadInBackground() {

        Map<String, FolderPreferences> folderPreferences = new HashMap<String, FolderPreferences>();
        for (String email : mEmails) {
            // Set to null first so every requested address appears as a key even when a later step
            // fails. A duplicate address is looked up again and overwrites its entry.
            folderPreferences.put(email, null);
            EmailContent exchangeAccount = Account.restoreAccountWithAddress(getContext(), email);
            if (exchangeAccount == null) {
                continue;
            }
            Cursor uiAccountCursor = getContext().getContentResolver().query(EmailProvider.uiUri("uiaccount", exchangeAccount.mId), UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            com.android.mail.providers.Account account = null;
            if (uiAccountCursor != null) {
                try {
                    // Only the first row is used; the cursor is closed in finally even if building
                    // from the row throws.
                    if (uiAccountCursor.moveToFirst()) {
                        account = com.android.mail.providers.Account.builder().buildFrom(uiAccountCursor);
                    }
                } finally {
                    uiAccountCursor.close();
                }
            }
            if (account == null || account.settings == null || account.settings.defaultInbox == null) {
                continue;
            }
            Cursor folderCursor = getContext().getContentResolver().query(account.settings.defaultInbox, UIProvider.FOLDERS_PROJECTION, null, null, null);
            Folder inbox = null;
            if (folderCursor != null) {
                try {
                    if (folderCursor.moveToFirst()) {
                        inbox = new Folder(folderCursor);
                    }
                } finally {
                    folderCursor.close();
                }
            }
            if (inbox == null) {
                continue;
            }
            // The preferences take the address reported by the UI account, not the map key.
            folderPreferences.put(email, new FolderPreferences(getContext(), account.getEmailAddress(), inbox, true));
        }
        return folderPreferences;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forcing a load on every start means results are not reused; each start re-queries every
        // address.
        forceLoad();
    }
}
