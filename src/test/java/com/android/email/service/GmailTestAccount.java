package com.android.email.service;

import android.content.Context;
import android.content.SyncResult;

import com.android.email.mail.store.gmailapi.GmailHistoryId;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.googleapis.standin.GmailStandIn;

/** A Gmail account as provisioning stores it, pointed at a Gmail stand-in, and its mail sync. */
public class GmailTestAccount {
    public static final String EMAIL = "me@example.com";

    public static Account create(Context context, GmailStandIn gmail, String token) {
        // history ids are kept in a static preferences handle that outlives a test
        GmailHistoryId.clearAllHistoryIds(context);
        Account account = new Account();
        account.setEmailAddress(EMAIL);
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.setConnection("gmail_api", gmail.getAddress(), 443, HostAuth.FLAG_SSL, null);
        Credential credential = recv.getOrCreateCredential(context);
        credential.mAccessToken = token;
        credential.mExpiration = System.currentTimeMillis() + 3600 * 1000L;
        account.getOrCreateHostAuthSend(context)
                .setConnection("riqgmail", gmail.getAddress(), 443, HostAuth.FLAG_SSL, null);
        account.save(context);
        mailbox(context, account, Mailbox.TYPE_INBOX, "INBOX");
        return account;
    }

    public static Mailbox mailbox(Context context, Account account, int type, String serverId) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = account.mId;
        mailbox.mType = type;
        mailbox.mServerId = serverId;
        mailbox.mDisplayName = serverId;
        mailbox.save(context);
        return mailbox;
    }

    /** Runs the mail sync adapter for the account. */
    public static SyncResult sync(Context context) {
        SyncResult result = new SyncResult();
        PopImapSyncAdapterService.performSync(context,
                new android.accounts.Account(EMAIL, "com.calvovik.android.gmail"), result);
        return result;
    }
}
