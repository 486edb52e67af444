/*
 * Reads an account's pending message moves from the MessageMove log and closes them out after
 * upsync. getMoves queries by account, skips rows in STATUS_PROCESSING, and builds one object per
 * row from the cursor. The caller sends the moves and reports the outcome by message id through
 * upsyncSuccessful or upsyncRetry, which pass this table's URI to the base class.
 */
package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** A local move of a message from one mailbox to another, still to be sent to the server. */
public final class MessageMove extends MessageChangeLogTable {
    public static final String TABLE_NAME = "MessageMove";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/messageMove");
    private static final String[] PROJECTION = {EmailContent.RECORD_ID, "messageKey",
            "messageServerId", "srcFolderKey", "dstFolderKey", "srcFolderServerId", "dstFolderServerId"};

    private final long mSrcFolderKey;
    private final long mDstFolderKey;
    private final String mSrcFolderServerId;
    private final String mDstFolderServerId;

    /**
     * Column indexes follow PROJECTION: 0 is the row id, 1 the message key and 2 the message
     * server id, then the source and destination folder keys and server ids.
     */
    private MessageMove(Cursor c) {
        super(c.getLong(1), c.getString(2), c.getLong(0));
        mSrcFolderKey = c.getLong(3);
        mDstFolderKey = c.getLong(4);
        mSrcFolderServerId = c.getString(5);
        mDstFolderServerId = c.getString(6);
    }

    /** The pending moves of the account, oldest first, or null when there are none. */
    public static List<MessageMove> getMoves(Context context, long accountId) {
        List<MessageMove> moves = new ArrayList<>();
        // Ordering by row id replays the moves in the order they were logged, so a message moved
        // twice has its last destination last. A null cursor leaves nothing to close and gives no
        // rows.
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, PROJECTION,
                "accountKey=? AND status!=?",
                new String[]{String.valueOf(accountId), String.valueOf(STATUS_PROCESSING)},
                EmailContent.RECORD_ID + " ASC")) {
            while (c != null && c.moveToNext()) {
                moves.add(new MessageMove(c));
            }
        }
        // An empty result comes back as null rather than an empty list, so callers must check for
        // null.
        return moves.isEmpty() ? null : moves;
    }

    public long getSourceFolderKey() {
        return mSrcFolderKey;
    }

    public long getDestFolderKey() {
        return mDstFolderKey;
    }

    public String getSourceFolderId() {
        return mSrcFolderServerId;
    }

    public String getDestFolderId() {
        return mDstFolderServerId;
    }

    public static void upsyncSuccessful(ContentResolver cr, long[] messageIds, int count) {
        upsyncSuccessful(cr, CONTENT_URI, messageIds, count);
    }

    public static void upsyncRetry(ContentResolver cr, long[] messageIds, int count) {
        upsyncRetry(cr, CONTENT_URI, messageIds, count);
    }
}
