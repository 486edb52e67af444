/*
 * Base class of a remote mail store for one account, with a factory that picks the implementation
 * from the account's receive protocol. The Gmail and Office 365 stores are built directly with the
 * application context. Unlike Sender, an unknown protocol gives null rather than an exception, so
 * callers must check the result. Subclasses supply folder access, folder sync and a settings
 * check, and may override whether the client copies sent mail.
 */
package com.android.email.mail;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.store.GmailStore;
import com.android.email.mail.store.Office365Store;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * A remote mail store of an account. The account's receive protocol picks the implementation:
 * the Gmail REST API ("gmail_api") or the Office 365 REST API ("office_api").
 */
public abstract class Store {
    protected Context mContext;
    protected Account mAccount;

    /**
     * Get the store for an account.
     * @return the store, or null when the account's receive protocol has no store here
     */
    public static Store getInstance(Account account, Context context) throws MessagingException {
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        Context appContext = context.getApplicationContext();
        if ("gmail_api".equals(hostAuth.mProtocol)) {
            return GmailStore.newInstance(account, appContext);
        } else if ("office_api".equals(hostAuth.mProtocol)) {
            return Office365Store.newInstance(account, appContext);
        }
        // Null, not an exception, for any other protocol.
        return null;
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    /** Brings the account's local mailboxes in line with the server's folders. */
    public abstract Folder[] updateFolders() throws MessagingException;

    public abstract Bundle checkSettings() throws MessagingException;

    /** Whether a sent message must also be appended to the sent folder by the client. */
    public boolean requireCopyMessageToSentFolder() {
        // True by default, so the client appends sent mail unless a subclass returns false.
        return true;
    }

    public Account getAccount() {
        return mAccount;
    }
}
