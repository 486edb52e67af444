/*
 * The contract the mail screen's host activity fulfils, so that fragments and views can reach its
 * controllers, the selection set, the sender-image cache and error handling without knowing its
 * class. It also takes conversations dropped on folder rows in the drawer.
 */
package com.android.mail.ui;

import android.content.ContentResolver;

import com.android.bitmap.BitmapCache;
import com.android.mail.bitmap.ContactResolver;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;

/**
 * The mail screen as its fragments and views see it.
 */
public interface ControllableActivity extends RestrictedActivity, FolderItemView.DropHandler {
    ViewMode getViewMode();

    ConversationListCallbacks getListHandler();

    ConversationSelectionSet getSelectedSet();

    FolderController getFolderController();

    AccountController getAccountController();

    ConversationUpdater getConversationUpdater();

    RecentFolderController getRecentFolderController();

    DrawerController getDrawerController();

    FolderSelector getFolderSelector();

    ErrorListener getErrorListener();

    /** The parent folder of the hierarchy shown, if any. */
    Folder getHierarchyFolder();

    BitmapCache getSenderImageCache();

    void resetSenderImageCache();

    ContactResolver getContactResolver(ContentResolver resolver, BitmapCache bitmapCache);

    /** Opens help for the account; fromWhere tells which screen asked. */
    void showHelp(Account account, int fromWhere);
}
