/*
 * Reads an account's pending read and starred flag changes from the change log and closes them out
 * after upsync. Each row stores the old and new values of both flags. The constructor keeps only
 * the new values that differ, using -1 for no change, and getChanges drops rows where neither flag
 * differs. Outcomes are reported by message id through upsyncSuccessful and upsyncRetry with this
 * table's URI.
 */
package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** A local change of a message's read or starred flag, still to be sent to the server. */
public final class MessageStateChange extends MessageChangeLogTable {
    public static final String TABLE_NAME = "MessageStateChange";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/messageChange");
    private static final String[] PROJECTION = {EmailContent.RECORD_ID, "messageKey",
            "messageServerId", "oldFlagRead", "newFlagRead", "oldFlagFavorite", "newFlagFavorite"};

    private final int mNewFlagRead;
    private final int mNewFlagFavorite;

    private MessageStateChange(Cursor c) {
        super(c.getLong(1), c.getString(2), c.getLong(0));
        // A flag that ends where it started is no change (-1).
        mNewFlagRead = c.getInt(3) == c.getInt(4) ? -1 : c.getInt(4);
        mNewFlagFavorite = c.getInt(5) == c.getInt(6) ? -1 : c.getInt(6);
    }

    /**
     * The pending changes of the account, oldest first, or null when there are none.
     * @param ignoreFailures true leaves out the changes whose last upsync failed
     */
    public static List<MessageStateChange> getChanges(Context context, long accountId, boolean ignoreFailures) {
        // Unlike MessageMove, rows in STATUS_PROCESSING are not excluded. With ignoreFailures, the
        // failed status goes into the selection as a literal rather than as a bind argument.
        String selection = "accountKey=?" + (ignoreFailures ? " AND status!=" + STATUS_FAILED : "");
        List<MessageStateChange> changes = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, PROJECTION, selection,
                new String[]{String.valueOf(accountId)}, EmailContent.RECORD_ID + " ASC")) {
            while (c != null && c.moveToNext()) {
                MessageStateChange change = new MessageStateChange(c);
                // A row whose flags both ended at their old values has nothing to send and is left
                // out of the list, though it stays in the table.
                if (change.mNewFlagRead != -1 || change.mNewFlagFavorite != -1) {
                    changes.add(change);
                }
            }
        }
        // The result is null, not an empty list, also when every row was filtered out.
        return changes.isEmpty() ? null : changes;
    }

    public int getNewFlagRead() {
        return mNewFlagRead;
    }

    public int getNewFlagFavorite() {
        return mNewFlagFavorite;
    }

    public static void upsyncSuccessful(ContentResolver cr, long[] messageIds, int count) {
        upsyncSuccessful(cr, CONTENT_URI, messageIds, count);
    }

    public static void upsyncRetry(ContentResolver cr, long[] messageIds, int count) {
        upsyncRetry(cr, CONTENT_URI, messageIds, count);
    }
}
