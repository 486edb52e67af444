/*
 * Routes a shortcut-creation launch by reusing its incoming intent. When exactly one account is
 * syncing, it goes to that account's folder picker; otherwise it goes to the account picker.
 * Either way the result is forwarded to the original caller, and this activity finishes at once.
 */
package com.android.email2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.mail.providers.Account;
import com.android.mail.ui.FolderSelectionActivity;
import com.android.mail.ui.MailboxSelectionActivity;
import com.android.mail.utils.AccountUtils;

public class CreateShortcutActivityEmail extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account accounts[] = AccountUtils.getSyncingAccounts(this);
        Intent intent = getIntent();
        // A null array or zero accounts also goes to the account picker, so accounts[0] is only
        // read when it exists.
        if (accounts == null || accounts.length != 1) {
            intent.setClass(this, MailboxSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        } else {
            // With exactly one syncing account, go straight to picking its folder
            intent.setClass(this, FolderSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setAction("android.intent.action.CREATE_SHORTCUT");
            intent.putExtra("account-shortcut", accounts[0]);
        }
        startActivity(intent);
        finish();
    }
}
