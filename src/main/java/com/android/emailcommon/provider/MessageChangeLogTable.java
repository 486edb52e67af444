/*
 * Shared base for the per-account logs of message changes waiting to be sent to the server. Each
 * row carries the message's local key, its server id and its own row id. The static helpers close
 * out rows by message key once the server has answered: upsyncSuccessful deletes them and
 * upsyncRetry sets their status to STATUS_FAILED. Subclasses call these helpers with their own
 * table URI.
 */
package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * The tables of local message changes still to be sent to the server (MessageMove,
 * MessageStateChange). A row starts pending; a failed upsync marks it failed; a successful one
 * removes it.
 */
public abstract class MessageChangeLogTable {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_FAILED = 2;

    protected final long mMessageKey;
    protected final String mServerId;
    /**
     * Row id of the log entry, taken from the record id column when a subclass reads a cursor.
     */
    protected long mLastId;

    protected MessageChangeLogTable(long messageKey, String serverId, long id) {
        mMessageKey = messageKey;
        mServerId = serverId;
        mLastId = id;
    }

    public long getMessageId() {
        return mMessageKey;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * Only the first count ids are used; a count of 3 gives messageKey IN (?,?,?), which must be
     * paired with args() built from the same ids and count.
     */
    static String idList(long[] ids, int count) {
        StringBuilder sb = new StringBuilder("messageKey IN (");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    static String[] args(long[] ids, int count) {
        String[] args = new String[count];
        for (int i = 0; i < count; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        return args;
    }

    static void upsyncSuccessful(ContentResolver cr, Uri uri, long[] messageIds, int count) {
        // A count of 0 would give an empty IN () list, so nothing is sent. Rows match on
        // messageKey, so every log row of a listed message is affected, not just one.
        if (count > 0) {
            cr.delete(uri, idList(messageIds, count), args(messageIds, count));
        }
    }

    static void upsyncRetry(ContentResolver cr, Uri uri, long[] messageIds, int count) {
        if (count > 0) {
            ContentValues v = new ContentValues();
            v.put("status", STATUS_FAILED);
            cr.update(uri, v, idList(messageIds, count), args(messageIds, count));
        }
    }
}
