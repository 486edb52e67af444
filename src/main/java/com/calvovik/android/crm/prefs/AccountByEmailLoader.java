/*
 * Loads, off the main thread, the email account whose address matches the given one, together with
 * its policy. The result is null when the address is empty or no account matches. onStartLoading
 * forces a load every time the loader starts.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

/**
 * Loads information about a user account by {@code email}.
 */
public class AccountByEmailLoader extends AsyncTaskLoader<Account> {

    private String mEmail;

    public AccountByEmailLoader(Context context, String email) {
        super(context);
        mEmail = email;
    }

    @Override
    public Account loadInBackground() {
        Account account = null;
        if (!TextUtils.isEmpty(mEmail)) {
            account = Account.restoreAccountWithAddress(getContext(), mEmail);
            if (account != null) {
                // The policy is looked up by the key stored on the account and attached to it, so
                // callers get both in one result.
                account.mPolicy = Policy.restorePolicyWithId(getContext(), account.mPolicyKey);
            }
        }
        return account;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
