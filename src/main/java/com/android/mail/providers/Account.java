/*
 * Wraps one account row of a cursor as an immutable object. The constructor copies the whole row
 * into mRow and reads selected columns into fields, including a Settings built from the same
 * cursor. Parcelling writes only mRow, and the CREATOR passes the restored row back through the
 * cursor constructor, so every field is derived again from the same columns. Equality uses name
 * and uri while the hash uses only the uri, so equal accounts always hash alike.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.mail.content.CursorCreator;
import com.android.mail.content.ObjectCursor;

import java.util.ArrayList;

/** A mail account as the screens see it: one row of UIProvider.ACCOUNTS_PROJECTION. */
public class Account implements Parcelable {
    public final String name;
    public final String senderName;
    private final String accountManagerName;
    private final String accountManagerType;
    private final String type;
    public final Uri uri;
    public final int capabilities;
    public final Uri folderListUri;
    public final Uri fullFolderListUri;
    public final Uri allFolderListUri;
    public final Uri searchUri;
    public final Uri helpIntentUri;
    public final int syncStatus;
    public final Settings settings;
    /**
     * The raw row values, kept so writeToParcel can send the complete row; the fields are not
     * written separately.
     */
    private final Object[] mRow;

    private Account(Cursor c) {
        // The cursor must already be positioned on the account row, because every read below uses
        // its current position.
        mRow = Rows.read(c, UIProvider.ACCOUNTS_PROJECTION.length);
        name = c.getString(UIProvider.ACCOUNT_NAME_COLUMN);
        senderName = c.getString(UIProvider.ACCOUNT_SENDER_NAME_COLUMN);
        accountManagerName = c.getString(UIProvider.ACCOUNT_MANAGER_NAME_COLUMN);
        accountManagerType = c.getString(UIProvider.ACCOUNT_MANAGER_TYPE_COLUMN);
        type = c.getString(UIProvider.ACCOUNT_TYPE_COLUMN);
        uri = Rows.uri(c, UIProvider.ACCOUNT_URI_COLUMN);
        capabilities = c.getInt(UIProvider.ACCOUNT_CAPABILITIES_COLUMN);
        folderListUri = Rows.uri(c, UIProvider.ACCOUNT_FOLDER_LIST_URI_COLUMN);
        fullFolderListUri = Rows.uri(c, UIProvider.ACCOUNT_FULL_FOLDER_LIST_URI_COLUMN);
        allFolderListUri = Rows.uri(c, UIProvider.ACCOUNT_ALL_FOLDER_LIST_URI_COLUMN);
        searchUri = Rows.uri(c, UIProvider.ACCOUNT_SEARCH_URI_COLUMN);
        helpIntentUri = Rows.uri(c, UIProvider.ACCOUNT_HELP_INTENT_URI_COLUMN);
        syncStatus = c.getInt(UIProvider.ACCOUNT_SYNC_STATUS_COLUMN);
        // Settings reads its own columns from the same cursor position.
        settings = new Settings(c);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds accounts from account rows. */
    public static class Builder {
        public Account buildFrom(Cursor cursor) {
            return new Account(cursor);
        }
    }

    /**
     * Gives the same result as Builder.buildFrom, for code that expects a CursorCreator.
     */
    public static final CursorCreator<Account> FACTORY = new CursorCreator<Account>() {
        @Override
        public Account createFromCursor(Cursor c) {
            return new Account(c);
        }
    };

    /** Every account of the cursor, in cursor order; an empty array for a null cursor. */
    public static Account[] getAllAccounts(ObjectCursor<Account> cursor) {
        ArrayList<Account> list = new ArrayList<>();
        // An empty cursor fails moveToFirst and leaves the list empty. Otherwise the loop leaves
        // the cursor past its last row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(cursor.getModel());
            } while (cursor.moveToNext());
        }
        return list.toArray(new Account[0]);
    }

    public String getEmailAddress() {
        return name;
    }

    /** The account manager type of the account's protocol. */
    public String getType() {
        return type;
    }

    public android.accounts.Account getAccountManagerAccount() {
        return new android.accounts.Account(accountManagerName, accountManagerType);
    }

    public boolean supportsCapability(int capability) {
        // True when any bit of the mask is set, so a multi-bit argument asks whether at least one
        // of those capabilities is present.
        return (capabilities & capability) != 0;
    }

    public boolean supportsSearch() {
        return supportsCapability(UIProvider.AccountCapabilities.LOCAL_SEARCH)
                || supportsCapability(UIProvider.AccountCapabilities.SERVER_SEARCH);
    }

    /** False while the account's first sync is still to come. */
    public boolean isAccountReady() {
        // Ready once the INITIAL_SYNC_NEEDED bit is clear, whatever other status bits are set.
        return (syncStatus & UIProvider.SyncStatusAccount.INITIAL_SYNC_NEEDED) == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both name and uri match; two null uris count as matching.
        return o instanceof Account && TextUtils.equals(name, ((Account) o).name)
                && (uri == null ? ((Account) o).uri == null : uri.equals(((Account) o).uri));
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the row goes into the parcel, and CREATOR reads it back with the same projection,
        // so the two sides must stay paired.
        Rows.write(dest, mRow);
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(Rows.readParcel(in, UIProvider.ACCOUNTS_PROJECTION));
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
