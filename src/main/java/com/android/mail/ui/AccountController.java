/*
 * Interface for the screen part that owns the current account and the account list. It lets others
 * register DataSetObservers for three separate changes: the current account, the full account
 * list, and a change of either folder or account. Each register call is meant to pair with its
 * unregister.
 */
package com.android.mail.ui;

import android.database.DataSetObserver;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderWatcher;

/**
 * The current account, all accounts, and the drawer that switches between them.
 */
public interface AccountController {
    void registerAccountObserver(DataSetObserver observer);

    void unregisterAccountObserver(DataSetObserver observer);

    Account getAccount();

    void registerAllAccountObserver(DataSetObserver observer);

    void unregisterAllAccountObserver(DataSetObserver observer);

    Account[] getAllAccounts();

    void switchToDefaultInboxOrChangeAccount(Account account);

    void registerFolderOrAccountChangedObserver(DataSetObserver observer);

    void unregisterFolderOrAccountChangedObserver(DataSetObserver observer);

    /**
     * Closes the drawer; when a next account or folder is given, the screen switches to it once
     * the drawer has closed.
     */
    void closeDrawer(boolean hasNewFolderOrAccount, Account nextAccount, Folder nextFolder);

    void setFolderWatcher(FolderWatcher watcher);

    boolean isDrawerPullEnabled();
}
