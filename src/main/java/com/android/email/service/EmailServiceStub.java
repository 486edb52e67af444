/*
 * Base binder that the mail services extend. init must set the context before any subclass method
 * relies on mContext. The static sendMailImpl drains one account's outbox: it looks up the
 * account, the outbox and its messages, and opens the account's Sender once. It then sends each
 * message in turn and either moves it to the sent mailbox or deletes it locally, depending on the
 * store.
 */
package com.android.email.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;

import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;

/**
 * The binder of a mail service: server search and meeting responses (each service implements
 * them for its store), and sending the outbox of an account.
 */
public abstract class EmailServiceStub extends Binder {
    private static final String TAG = "EmailServiceStub";

    /**
     * Set by init and null until then; the static sendMailImpl takes its own context instead.
     */
    protected Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    /** Searches the server and stores the hits in the destination mailbox; returns their count. */
    public abstract int searchMessages(long accountId, SearchParams params, long destMailboxId);

    public abstract void sendMeetingResponse(long messageId, int response) throws RemoteException;

    /**
     * Sends every message in the account's outbox through the account's {@link Sender}. A sent
     * message moves to the sent mailbox when the store wants a local copy, else it is deleted
     * (the server keeps the sent copy). A message that fails stays in the outbox for the next
     * sync; an authentication failure stops the run.
     */
    public static void sendMailImpl(Context context, long accountId) throws MessagingException {
        Account account = Account.restoreAccountWithId(context, accountId);
        // A missing account, outbox or cursor, or an empty outbox, ends the call quietly before
        // any sender is opened.
        if (account == null) {
            return;
        }
        Mailbox outbox = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_OUTBOX);
        if (outbox == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                "mailboxKey=?", new String[] {Long.toString(outbox.mId)}, null);
        if (c == null) {
            return;
        }
        try {
            if (c.getCount() == 0) {
                return;
            }
            Sender sender = Sender.getInstance(context, account);
            Store store = Store.getInstance(account, context);
            // Without a store, no local copy is wanted, so sent messages are deleted.
            boolean copyToSent = store != null && store.requireCopyMessageToSentFolder();
            // If the account has no sent mailbox, sent messages are deleted even when the store
            // wants a copy.
            Mailbox sent = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_SENT);
            // One connection serves the whole batch. The inner finally closes it even when an
            // authentication failure escapes the loop.
            sender.open();
            try {
                while (c.moveToNext()) {
                    long messageId = c.getLong(EmailContent.ID_PROJECTION_COLUMN);
                    try {
                        sender.sendMessage(messageId);
                    } catch (AuthenticationFailedException e) {
                        throw e;
                    } catch (MessagingException e) {
                        Log.e(TAG, "Could not send message " + messageId, e);
                        // Any other failure leaves the message in the outbox, and the loop goes on
                        // with the next message.
                        continue;
                    }
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                            messageId);
                    if (copyToSent && sent != null) {
                        ContentValues cv = new ContentValues(1);
                        cv.put("mailboxKey", sent.mId);
                        resolver.update(uri, cv, null, null);
                    } else {
                        resolver.delete(uri, null, null);
                    }
                }
            } finally {
                sender.close();
            }
        } finally {
            // Closes the cursor on every path, including the early return for an empty outbox.
            c.close();
        }
    }
}
