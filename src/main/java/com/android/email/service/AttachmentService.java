/*
 * Downloads attachment content in the background. restartDownloads starts the service, and each
 * start command runs downloadPending on its own thread before stopping that start id.
 * downloadPending queries the attachments still waiting for content and passes each id to
 * downloadAttachment. downloadAttachment restores the attachment, its message and its account,
 * streams the bytes from the Gmail or Office 365 API into the attachment file, and writes the
 * outcome back to the attachment row. Because downloadPending is static synchronized, overlapping
 * starts run their passes one after another.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.android.email.mail.Store;
import com.android.email.mail.store.GmailStore;
import com.android.email.mail.store.Office365Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.providers.UIProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the attachments that are waiting for their content (asked for by the user, or left
 * unfinished by an earlier run) from the account's store into the attachment directory.
 */
public class AttachmentService extends Service {
    private static final String TAG = "AttachmentService";

    /** Attachments still waiting for their content. */
    private static final String PENDING_SELECTION = "(uiState=" + UIProvider.AttachmentState.DOWNLOADING
            + " or uiState=" + UIProvider.AttachmentState.REDOWNLOADING + " or (flags&"
            + Attachment.FLAG_DOWNLOAD_USER_REQUEST + ")!=0)";

    /** Resumes the downloads that were pending when the app stopped. */
    public static void restartDownloads(Context context) {
        context.startService(new Intent(context, AttachmentService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        // Network and file work stay off the main thread. stopSelf(startId) stops the service only
        // when this was its most recent start, so a newer start's pass is not cut short.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadPending(context);
                stopSelf(startId);
            }
        }, TAG).start();
        // Not sticky, so the system does not restart the service by itself after the process dies.
        // The pending rows stay in the provider and are picked up by the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Downloads every pending attachment; returns how many were saved. */
    static synchronized int downloadPending(Context context) {
        int saved = 0;
        try (Cursor c = context.getContentResolver().query(Attachment.CONTENT_URI,
                EmailContent.ID_PROJECTION, PENDING_SELECTION, null, null)) {
            // A null cursor counts as no pending attachments and returns 0.
            while (c != null && c.moveToNext()) {
                if (downloadAttachment(context, c.getLong(EmailContent.ID_PROJECTION_COLUMN))) {
                    saved++;
                }
            }
        }
        return saved;
    }

    /**
     * Fetches one attachment from the server copy of its message and marks it saved, or failed
     * when the message, account or server content can't be had.
     */
    static boolean downloadAttachment(Context context, long attachmentId) {
        Uri uri = ContentUris.withAppendedId(Attachment.CONTENT_URI, attachmentId);
        Attachment att = EmailContent.restoreContentWithId(context, Attachment.class,
                Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, attachmentId);
        // With no row to update, nothing is written and the attachment counts as not saved.
        if (att == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        try {
            EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context,
                    att.mMessageKey);
            Account account = Account.restoreAccountWithId(context, att.mAccountKey);
            // Thrown into the catch below so the row ends as FAILED instead of staying pending.
            if (msg == null || account == null) {
                throw new MessagingException("No message or account for attachment " + attachmentId);
            }
            Store store = Store.getInstance(account, context);
            InputStream in;
            // Only the two REST stores can fetch content. Both are asked by the message's server
            // id and the attachment's location.
            if (store instanceof GmailStore) {
                in = ((GmailStore) store).getApi().attachment(msg.mServerId, att.mLocation);
            } else if (store instanceof Office365Store) {
                in = ((Office365Store) store).getApi().attachment(msg.mServerId, att.mLocation);
            } else {
                throw new MessagingException("No store to download attachment " + attachmentId);
            }
            File file = AttachmentUtilities.getAttachmentFilename(context, att.mAccountKey,
                    attachmentId);
            // Creates the per-account directory on first use. FileOutputStream then replaces any
            // earlier file of the same attachment.
            file.getParentFile().mkdirs();
            long size = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks and counts the bytes written; a 20,000-byte body is read
                // as 8192 + 8192 + 3616.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    size += n;
                }
            } finally {
                // The network stream is closed whether the copy finished or threw.
                in.close();
            }
            // A content:// address (EmailProvider serves the file), which a viewer may be handed.
            cv.put("contentUri", EmailContent.CONTENT_URI + "/uiattachment/" + att.mAccountKey + "/"
                    + attachmentId);
            cv.put("uiState", UIProvider.AttachmentState.SAVED);
            cv.put("uiDownloadedSize", size);
            // Clearing the request bit together with the SAVED state takes the row out of the
            // pending selection.
            cv.put("flags", att.mFlags & ~Attachment.FLAG_DOWNLOAD_USER_REQUEST);
            context.getContentResolver().update(uri, cv, null, null);
            return true;
        } catch (MessagingException | IOException e) {
            Log.e(TAG, "Error downloading attachment " + attachmentId, e);
            // The failure path also clears the request bit, so the same failure is not retried on
            // every later pass.
            cv.put("uiState", UIProvider.AttachmentState.FAILED);
            cv.put("flags", att.mFlags & ~Attachment.FLAG_DOWNLOAD_USER_REQUEST);
            context.getContentResolver().update(uri, cv, null, null);
            return false;
        }
    }
}
