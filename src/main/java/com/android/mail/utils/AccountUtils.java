/*
 * Reads mail accounts from the account list provider. Both public methods use the same query and
 * differ only in the includeUnsynced parameter added to the accounts uri. Each cursor row is
 * turned into an Account.
 */
package com.android.mail.utils;

import android.content.Context;
import android.database.Cursor;

import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;

import java.util.ArrayList;
import java.util.List;

/** The mail accounts of the account list (MailAppProvider). */
public class AccountUtils {
    /** Every account, including those whose first sync has not run. */
    public static Account[] getAccounts(Context context) {
        return query(context, true);
    }

    /** The accounts whose first sync has run. */
    public static Account[] getSyncingAccounts(Context context) {
        return query(context, false);
    }

    private static Account[] query(Context context, boolean includeUnsynced) {
        final List<Account> accounts = new ArrayList<>();
        // The boolean becomes the query parameter "true" or "false". Try-with-resources closes the
        // cursor even if building an Account throws.
        try (Cursor c = context.getContentResolver().query(MailAppProvider.getAccountsUri().buildUpon()
                        .appendQueryParameter("includeUnsynced", String.valueOf(includeUnsynced)).build(),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            // A null cursor gives an empty array rather than an exception.
            while (c != null && c.moveToNext()) {
                accounts.add(Account.builder().buildFrom(c));
            }
        }
        return accounts.toArray(new Account[0]);
    }
}
