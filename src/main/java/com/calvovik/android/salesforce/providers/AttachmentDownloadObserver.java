/*
 * Turns an email attachment row into a readable file descriptor, and asks for a download first
 * when the attachment is not yet saved. getFileDescriptor reads the row, registers this object as
 * a content observer on that cursor, may rewrite the row to request a cache download, and then
 * waits on mFuture. onChange re-reads the row on each notification. It settles mFuture once the
 * state is SAVED (the attachment) or FAILED (null), then unregisters from mInitialCursor. onChange
 * is only reached through the registration made in getFileDescriptor, so mInitialCursor is already
 * set when it runs.
 */
package com.calvovik.android.salesforce.providers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.data.RIQFuture;

import java.io.FileNotFoundException;

/**
 * Class for listening to updates from database regarding a file being downloaded.
 * Resolves once the attachment has been saved or the download has failed.
 */
public class AttachmentDownloadObserver extends ContentObserver {
    /**
     * Record id of the attachment, used as the only selection argument in both queries.
     */
    private String mAttachmentId;
    /**
     * Holds the outcome: the saved Attachment, or null when the row is missing or the download
     * failed.
     */
    private RIQFuture<Attachment> mFuture;
    private Context mContext;
    /**
     * Cursor from the first query; it carries the observer registration, so onChange unregisters
     * through it.
     */
    private Cursor mInitialCursor;
    /**
     * Limits this observer to one download request.
     */
    private boolean mAttemptedDownload = false;

    public AttachmentDownloadObserver(Context context, String attachmentId) {
        // With a null Handler, onChange runs on the thread that delivers the notification instead
        // of being posted to a looper.
        super(null);
        this.mContext = context;
        this.mFuture = new RIQFuture<Attachment>();
        this.mAttachmentId = attachmentId;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Re-reads the row, because the notification itself carries no attachment state.
        Cursor cursor = mContext.getContentResolver().query(Attachment.CONTENT_URI,
                Attachment.CONTENT_PROJECTION,
                EmailContent.RECORD_ID + "=?", new String[] { mAttachmentId }, null);
        if (cursor != null && cursor.moveToFirst()) {
            Attachment attachment = new Attachment();
            attachment.restore(cursor);
            // Any other state, such as DOWNLOADING, leaves the future pending until a later
            // change.
            int state = attachment.mUiState;
            if (state == UIProvider.AttachmentState.SAVED) {
                mInitialCursor.unregisterContentObserver(this);
                mFuture.set(attachment);
            } else if (state == UIProvider.AttachmentState.FAILED) {
                mInitialCursor.unregisterContentObserver(this);
                mFuture.set(null);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public ParcelFileDescriptor getFileDescriptor() throws FileNotFoundException {
        mInitialCursor = mContext.getContentResolver().query(Attachment.CONTENT_URI,
                Attachment.CONTENT_PROJECTION,
                EmailContent.RECORD_ID + "=?", new String[] { mAttachmentId }, null);
        if (mInitialCursor != null && mInitialCursor.moveToFirst()) {
            Attachment attachment = new Attachment();
            attachment.restore(mInitialCursor);

            // Registered before the row update below, so the changes caused by that update reach
            // onChange.
            mInitialCursor.registerContentObserver(this);
            int state = attachment.mUiState;
            if ((state == UIProvider.AttachmentState.NOT_SAVED
                    || state == UIProvider.AttachmentState.FAILED) && !mAttemptedDownload) {
                // Download from server
                mAttemptedDownload = true;
                // Requests the download by writing DOWNLOADING with a CACHE destination back into
                // the row.
                attachment.mUiState = UIProvider.AttachmentState.DOWNLOADING;
                attachment.mUiDestination = UIProvider.AttachmentDestination.CACHE;
                attachment.mFlags |= 2;
                attachment.update(mContext, attachment.toContentValues());
            } else if (state == UIProvider.AttachmentState.SAVED) {
                mFuture.set(attachment);
            }
        } else {
            // A missing row resolves at once to null, which ends in FileNotFoundException below.
            mFuture.set(null);
        }

        try {
            // Waits until the future holds a value, set either above or by onChange on another
            // thread.
            Attachment attachment = mFuture.get();
            if (mInitialCursor != null) {
                mInitialCursor.close();
            }
            // A saved attachment without a content URI is treated like a failure.
            if (attachment != null && !TextUtils.isEmpty(attachment.getContentUri())) {
                Uri uri = Uri.parse(attachment.getContentUri());
                return mContext.getContentResolver().openFileDescriptor(uri, "r");
            }
            throw new FileNotFoundException("Error downloading attachment with id " + mAttachmentId);
        } catch (InterruptedException e) {
            throw new FileNotFoundException();
        }
    }
}
