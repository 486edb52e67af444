/*
 * Lifts the security hold flag from an account, either silently or after the user confirms a
 * dialog. The launching intent carries the account id and whether to ask; a missing account, or
 * one without the hold bit, closes the screen at once. OK on the dialog clears the bit and closes,
 * while the cancel button or dismissing the dialog closes without change, so the account stays
 * held.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.R;
import com.android.emailcommon.provider.Account;

/**
 * Shown for an account on security hold: once the user accepts the server's security
 * requirements the hold is lifted, else the account stays held.
 */
public class AccountSecurity extends Activity {
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_SHOW_DIALOG = "SHOW_DIALOG";

    public static Intent actionUpdateSecurityIntent(Context context, long accountId,
            boolean showDialog) {
        Intent intent = new Intent(context, AccountSecurity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_SHOW_DIALOG, showDialog);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id extra reads as -1.
        final Account account = Account.restoreAccountWithId(this,
                getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1));
        if (account == null || (account.mFlags & Account.FLAGS_SECURITY_HOLD) == 0) {
            finish();
            return;
        }
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_DIALOG, false)) {
            // Without the show-dialog extra the hold is lifted with no prompt.
            releaseHold(account);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_security_dialog_title)
                .setMessage(getString(R.string.account_security_dialog_content_fmt,
                        account.getDisplayName()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseHold(account);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or outside touch counts as refusal and
                        // leaves the hold in place.
                        finish();
                    }
                })
                .show();
    }

    private void releaseHold(Account account) {
        ContentValues cv = new ContentValues(1);
        // Only the hold bit is cleared and every other flag is kept; flags holding the hold bit
        // and the notify bit are written back with the notify bit alone. Only the flags column is
        // written, and account.mFlags in memory keeps its old value.
        cv.put("flags", account.mFlags & ~Account.FLAGS_SECURITY_HOLD);
        account.update(this, cv);
    }
}
