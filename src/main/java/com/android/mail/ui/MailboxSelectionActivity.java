/*
 * Lists the syncing accounts by email address. A tap starts the folder picker in create-shortcut
 * mode for the chosen account. The picker's result code and data become this activity's result
 * unchanged, and the activity then closes.
 */
package com.android.mail.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.mail.providers.Account;
import com.android.mail.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which account a home-screen shortcut is for, then lets {@link FolderSelectionActivity}
 * pick the folder; its result goes back to the launcher.
 */
public class MailboxSelectionActivity extends ListActivity {
    private static final int REQUEST_FOLDER = 1;

    private Account[] mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccounts = AccountUtils.getSyncingAccounts(this);
        // With no syncing accounts, the caller gets RESULT_CANCELED straight away and no list is
        // shown.
        if (mAccounts == null || mAccounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final List<String> names = new ArrayList<String>();
        for (Account account : mAccounts) {
            names.add(account.getEmailAddress());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(this, FolderSelectionActivity.class);
        intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        // List positions match mAccounts indexes because names was filled in the same order.
        intent.putExtra("account-shortcut", mAccounts[position]);
        startActivityForResult(intent, REQUEST_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER) {
            // The result is passed on even when the picker was cancelled, so cancelling there also
            // cancels the shortcut.
            setResult(resultCode, data);
            finish();
        }
    }
}
