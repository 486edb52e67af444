/*
 * Test helpers that set up the provider, a GmailStandIn server and an Account wired to it, and
 * then run the mail sync for that account. Callers use them in order: setUpProvider, then
 * startGmail, then create with that server and the token it accepts, then sync as often as needed.
 * create also stores an INBOX mailbox so the sync has a folder to fill. sync names the system
 * account by EMAIL, which every account made here carries.
 */
package com.android.email.service;

import android.content.Context;
import android.content.SyncResult;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.store.gmailapi.GmailHistoryId;
import com.android.email.mail.transport.RIQGmailSender;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.googleapis.standin.GmailStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A Gmail account as provisioning stores it, pointed at a Gmail stand-in, and its mail sync. */
public class GmailTestAccount {
    /**
     * Every account built here gets this address, and sync passes it as the system account name.
     */
    public static final String EMAIL = "me@example.com";

    /**
     * The mail provider set up and the sign-in cache emptied; gives the app context. The backend
     * address is set as the app's start sets it (nothing serves it here: the insight sync that
     * follows each mail sync finds no backend).
     */
    public static Context setUpProvider() {
        // Registers EmailProvider under EmailContent.AUTHORITY, so content resolver calls in tests
        // reach it.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        AuthenticationCache.getInstance().reset();
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(
                RuntimeEnvironment.getApplication(), "environment_riq"));
        return RuntimeEnvironment.getApplication();
    }

    /** A Gmail stand-in with an inbox, taking token-1; the Gmail sender uploads to it. */
    public static GmailStandIn startGmail() throws Exception {
        GmailStandIn gmail = new GmailStandIn("token-1");
        // Accounts made by create connect with HostAuth.FLAG_SSL, so this is done before any sync
        // connects.
        gmail.trustThisServer();
        gmail.addLabel("INBOX", "INBOX");
        // sUploadUrl is static and outlives the test; each startGmail call points it at the newly
        // started server.
        RIQGmailSender.sUploadUrl = gmail.getUrl()
                + "/upload/gmail/v1/users/me/messages/send?uploadType=resumable";
        return gmail;
    }

    public static Account create(Context context, GmailStandIn gmail, String token) {
        // history ids are kept in a static preferences handle that outlives a test
        GmailHistoryId.clearAllHistoryIds(context);
        // Receives with gmail_api and sends with riqgmail, both at the server's address.
        Account account = create(context, "gmail_api", "riqgmail", gmail.getAddress(), token);
        mailbox(context, account, Mailbox.TYPE_INBOX, "INBOX");
        return account;
    }

    /** An account that reads mail by recv and sends it by send (none if null) at the address. */
    public static Account create(Context context, String recv, String send, String address,
            String token) {
        Account account = new Account();
        account.setEmailAddress(EMAIL);
        HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
        // Port 443 and SSL on both legs; the address comes from the caller, so
        // GoogleCalendarSyncTest can pass a bare host.
        recvAuth.setConnection(recv, address, 443, HostAuth.FLAG_SSL, null);
        Credential credential = recvAuth.getOrCreateCredential(context);
        credential.mAccessToken = token;
        // Expiry set one hour ahead of now (3600 * 1000 = 3,600,000 ms).
        credential.mExpiration = System.currentTimeMillis() + 3600 * 1000L;
        if (send != null) {
            account.getOrCreateHostAuthSend(context)
                    .setConnection(send, address, 443, HostAuth.FLAG_SSL, null);
        }
        // The save assigns account.mId, which mailbox() then reads as the account key.
        account.save(context);
        return account;
    }

    public static Mailbox mailbox(Context context, Account account, int type, String serverId) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = account.mId;
        mailbox.mType = type;
        mailbox.mServerId = serverId;
        // The display name is the same as the server id, so tests can look a mailbox up by the
        // string they passed in.
        mailbox.mDisplayName = serverId;
        mailbox.save(context);
        return mailbox;
    }

    /** Runs the mail sync adapter for the account. */
    public static SyncResult sync(Context context) {
        SyncResult result = new SyncResult();
        // performSync fills the stats of result, which callers check for IO and auth exceptions.
        PopImapSyncAdapterService.performSync(context,
                new android.accounts.Account(EMAIL, "com.calvovik.android.gmail"), result);
        return result;
    }
}
