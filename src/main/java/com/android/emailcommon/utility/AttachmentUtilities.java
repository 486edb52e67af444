/*
 * Maps accounts and attachments to files on disk and removes them. A path is an account directory
 * under the app's database path plus one file per attachment id, and both delete methods rely on
 * that same mapping.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.EmailContent.Attachment;

import java.io.File;

/** Where attachment files are kept: {files}/{accountId}.db_att/{attachmentId}. */
public class AttachmentUtilities {
    public static File getAttachmentDirectory(Context context, long accountId) {
        // Example: account 5 gives a directory named 5.db_att beside the databases.
        return context.getDatabasePath(accountId + ".db_att");
    }

    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    /** Deletes the files of the message's attachments. */
    public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
        // Only the attachment ids are read; each is mapped to its file and deleted. A missing file
        // just makes delete() return false, and that result is ignored.
        try (Cursor c = context.getContentResolver().query(Attachment.CONTENT_URI,
                new String[]{Attachment.RECORD_ID}, "messageKey=?",
                new String[]{String.valueOf(messageId)}, null)) {
            while (c != null && c.moveToNext()) {
                File file = getAttachmentFilename(context, accountId, c.getLong(0));
                file.delete();
            }
        }
    }

    /** Deletes every attachment file of the account. */
    public static void deleteAllAccountAttachmentFiles(Context context, long accountId) {
        // listFiles() returns null when the directory does not exist, so an account with no
        // attachments does nothing here. The directory itself is kept.
        File[] files = getAttachmentDirectory(context, accountId).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
