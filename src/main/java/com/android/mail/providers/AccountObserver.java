/*
 * Adapts DataSetObserver to hand subclasses the controller's current account. initialize registers
 * with a controller, each notification reads the account from it, and unregisterAndDestroy
 * detaches.
 */
package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.AccountController;

/** Told of the current account each time the controller changes it. */
public abstract class AccountObserver extends DataSetObserver {
    private AccountController mController;

    /** Starts observing; returns the current account (possibly null). */
    public Account initialize(AccountController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("AccountObserver initialized with null controller");
        }
        mController = controller;
        mController.registerAccountObserver(this);
        return mController.getAccount();
    }

    @Override
    public final void onChanged() {
        // Before initialize or after unregisterAndDestroy, change notifications are dropped.
        if (mController != null) {
            onChanged(mController.getAccount());
        }
    }

    public abstract void onChanged(Account newAccount);

    public void unregisterAndDestroy() {
        if (mController != null) {
            mController.unregisterAccountObserver(this);
            // Clearing the controller makes repeated calls do nothing.
            mController = null;
        }
    }
}
