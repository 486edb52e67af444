/*
 * Collects every AccountManager account whose type is one of the mail types in ACCOUNT_TYPES,
 * grouped by type in array order. Type names are read from string resources at call time.
 */
package com.android.email.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mail accounts of the system AccountManager, of every mail account type. */
public class AccountReconciler {
    private static final int[] ACCOUNT_TYPES = {R.string.account_manager_type_gmail,
            R.string.account_manager_type_gmail_api, R.string.account_manager_type_office_api,
            R.string.account_manager_type_exchange, R.string.account_manager_type_imap,
            R.string.account_manager_type_legacy_imap, R.string.account_manager_type_pop3};

    public static List<Account> getAllAmAccounts(Context context) {
        final AccountManager am = AccountManager.get(context);
        final List<String> seen = new ArrayList<>();
        final List<Account> accounts = new ArrayList<>();
        for (int type : ACCOUNT_TYPES) {
            final String typeName = context.getString(type);
            // Two resource ids may resolve to the same type string; the seen list keeps that
            // type's accounts from being added twice.
            if (seen.contains(typeName)) {
                continue;
            }
            seen.add(typeName);
            // getAccountsByType gives an empty array for a type with no accounts, which adds
            // nothing.
            accounts.addAll(Arrays.asList(am.getAccountsByType(typeName)));
        }
        return accounts;
    }
}
