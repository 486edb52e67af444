/*
 * Follows the same register, notify and detach pattern for the full account list. Each
 * notification hands subclasses the controller's current array.
 */
package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.AccountController;

/** Told of all accounts each time the controller's account list changes. */
public abstract class AllAccountObserver extends DataSetObserver {
    private AccountController mController;

    /** Starts observing; returns all accounts now known. */
    public Account[] initialize(AccountController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("AllAccountObserver initialized with null controller");
        }
        mController = controller;
        mController.registerAllAccountObserver(this);
        return mController.getAllAccounts();
    }

    @Override
    public final void onChanged() {
        // Notifications that arrive without a controller are ignored rather than forwarded.
        if (mController != null) {
            onChanged(mController.getAllAccounts());
        }
    }

    public abstract void onChanged(Account[] allAccounts);

    /** All accounts, an empty array before initialize. */
    public final Account[] getAllAccounts() {
        // Reads from the controller each time instead of caching. Also returns an empty array
        // after unregisterAndDestroy.
        return mController == null ? new Account[0] : mController.getAllAccounts();
    }

    public void unregisterAndDestroy() {
        if (mController != null) {
            mController.unregisterAllAccountObserver(this);
            mController = null;
        }
    }
}
