package com.android.email.mail.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.mail.store.office365api.Office365Utils;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Specific utilities to handle sync operations
 */
public class EmailSyncUtils {

    /**
     * Deletes the message outright, or only removes its link to mailboxId. For non-Gmail accounts
     * the message is kept, and just unlinked from this mailbox, when any row from the
     * synced-thread timestamp query has a stored time at or after the received time.
     */
    public static void deleteMessage(Context context, long accountId,
                                     long mailboxId, long messageId, boolean isGmail) {

        ContentResolver cr = context.getContentResolver();
        boolean deleteMessage = true;
        if (!isGmail) {
            Uri uri = EmailContent.Message.SYNCED_THREAD_TIMESTAMP_URI.buildUpon()
                    .appendPath(String.valueOf(messageId))
                    .build();
            // If the query returns null, or no row meets the rule, deleteMessage stays true and
            // the message is fully deleted.
            try (Cursor c = cr.query(uri, null, null, null, null)) {
                if (c != null) {
                    deleteMessage = true;
                    while (c.moveToNext()) {
                        long receivedTime = c.getLong(0);
                        long storedTime = c.getLong(1);
                        if (storedTime >= receivedTime) {
                            deleteMessage = false;
                            break;
                        }
                    }
                }
            }
        }
        // Attachment files are removed before the message row, while the message ID still
        // identifies them.
        if (deleteMessage) {
            // Delete the message itself
            AttachmentUtilities.deleteAllAttachmentFiles(context, accountId,
                    messageId);
            cr.delete(ContentUris.withAppendedId(
                    EmailContent.Message.CONTENT_URI, messageId), null, null);
            // Delete pending deletes for the message
            cr.delete(ContentUris.withAppendedId(
                    EmailContent.Message.DELETED_CONTENT_URI, messageId), null, null);
        } else {
            // Only unlink the message from this mailbox
            cr.delete(EmailContent.MessageMailbox.CONTENT_URI,
                    "messageKey=? AND mailboxKey=?",
                    new String[]{String.valueOf(messageId), String.valueOf(mailboxId)});
        }
    }

    /**
     * Add all messages locally stored with id in the {@code ids} to the {@code localIds} Map
     * @param context application context
     * @param localIds Map of server ID -> local ID
     * @param ids list of server IDs to retrieve
     * @param accountId accountID to filter out messages
     * @param searchConversation should search if this message is present in other mailbox
     */
    public static void addLocalMessagesWithServerIdToMap(Context context,
                                                         Map<String, Long> localIds,
                                                         Collection<String> ids,
                                                         long accountId,
                                                         boolean searchConversation) {
        int limit = ids.size();
        // Server IDs go out in batches of at most 750, each in a fresh array with one extra slot
        // at the end for the account ID. For example, 1600 IDs make batches of 750, 750 and 100.
        String[] selectionArgs = null;
        int selectionSize = 0;
        int currentIndex = 0;
        boolean computeArray = true;
        for (String serverId : ids) {
            if (computeArray) {
                selectionSize = Math.min(750, limit);
                limit -= selectionSize;
                selectionArgs = new String[selectionSize + 1];
                currentIndex = 0;
                computeArray = false;
            }
            selectionArgs[currentIndex++] = serverId;
            // A batch is queried as soon as it fills. Because selectionSize comes from the
            // remaining count, the last partial batch also fills exactly, so no trailing IDs are
            // left unqueried. An empty collection runs no query.
            if (currentIndex == selectionSize) {
                selectionArgs[selectionSize] = String.valueOf(accountId);
                if (searchConversation) {
                    addLocalMessagesWithServerIdFromConversationId(context, selectionArgs, localIds);
                } else {
                    addLocalMessagesWithServerId(context, selectionArgs, localIds);
                }
                computeArray = true;
            }
        }
    }

    /**
     * Add all messages locally stored with id on the {@code selectionArgs} to the {@code localIds} Map
     * @param context application context
     * @param selectionArgs array of server IDs to retrieve with the last one being the accountID
     * @param localIds Map of server ID -> local ID
     */
    private static void addLocalMessagesWithServerId(Context context,
                                                     String[] selectionArgs,
                                                     Map<String, Long> localIds) {
        final ContentResolver resolver = context.getContentResolver();
        // The placeholder count leaves out the last argument, which binds to accountKey.
        String selection = "syncServerId IN (" + EmailProvider.makePlaceholders(selectionArgs.length - 1) + ")" +
                " AND accountKey=?";

        try (Cursor c = resolver.query(
                EmailContent.Message.CONTENT_URI,
                new String[]{"_id", "syncServerId"},
                selection,
                selectionArgs,
                null)) {
            if (c != null) {
                int serverIdColumn = c.getColumnIndex("syncServerId");
                int localIdColumn = c.getColumnIndex("_id");
                while (c.moveToNext()) {
                    String serverId = c.getString(serverIdColumn);
                    long localId = c.getLong(localIdColumn);
                    // If the same server ID comes back more than once, the later row overwrites
                    // the earlier local ID.
                    localIds.put(serverId, localId);
                }
            }
        }
    }

    /**
     * Same as {@link #addLocalMessagesWithServerId(Context, String[], Map)} but use conversationId as well
     * @param context application context
     * @param selectionArgs array of conversation IDs to retrieve with the last one being the accountID
     * @param localIds Map of server ID -> local ID
     */
    private static void addLocalMessagesWithServerIdFromConversationId(Context context,
                                                                       String[] selectionArgs,
                                                                       Map<String, Long> localIds) {
        final ContentResolver resolver = context.getContentResolver();
        // Here the batched IDs are matched against threadId, so every message in those
        // conversations that has a server ID is added, keyed by its own server ID.
        String selection = "threadId IN (" + EmailProvider.makePlaceholders(selectionArgs.length - 1) + ")" +
                " AND accountKey=? AND syncServerId NOT NULL";

        try (Cursor c = resolver.query(
                EmailContent.Message.CONTENT_URI,
                new String[]{"_id", "syncServerId"},
                selection,
                selectionArgs,
                null)) {
            if (c != null) {
                int serverIdColumn = c.getColumnIndex("syncServerId");
                int localIdColumn = c.getColumnIndex("_id");
                while (c.moveToNext()) {
                    String serverId = c.getString(serverIdColumn);
                    long localId = c.getLong(localIdColumn);
                    localIds.put(serverId, localId);
                }
            }
        }
    }

    /**
     * The last element of localIds must be the account ID; the others are local message IDs.
     * Returns Long.MAX_VALUE when no row matches or the query returns null. The array needs at
     * least one element, because the placeholder count is its length minus one.
     */
    public static long getOldestMessageTimestampFromLocalIds(Context context, String[] localIds) {
        final ContentResolver resolver = context.getContentResolver();
        String selection = "_id IN (" + EmailProvider.makePlaceholders(localIds.length - 1) + ")" +
                " AND accountKey=?";
        String[] projection = new String[]{"_id", "timeStamp"};
        long timestamp = Long.MAX_VALUE;
        try (Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, projection, selection, localIds, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    timestamp = Math.min(timestamp, c.getLong(1));
                }
            }
        }
        return timestamp;
    }

    /**
     * Map the server Ids to their conversation Ids that are locally stored.
     * @param context application context
     * @param msgIds The list of server Ids to be checked
     * @param accountId AccountId to limit the search
     * @return The list of conversation Ids for the server Ids
     */
    public static List<String> getConversationIdsFromLocalMessageIds(Context context, List<String> msgIds, long accountId) {
        final ContentResolver resolver = context.getContentResolver();
        List<String> result = new ArrayList<>();
        int totalSize = msgIds.size();
        // Batches of 750 server IDs. subList views the caller's list, so the list must not be
        // structurally changed during the loop.
        int iterations = Office365Utils.iterations(totalSize, 750);
        for (int k = 0; k < iterations; k++) {
            int start = k * 750;
            int max = Math.min(totalSize, (k + 1) * 750);
            List<String> subList = msgIds.subList(start, max);
            // Sized one past the batch so that toArray fills the array in place and leaves the
            // final slot for the account ID.
            String[] selectionArgs = new String[subList.size() + 1];
            subList.toArray(selectionArgs);
            selectionArgs[subList.size()] = String.valueOf(accountId);

            String selection = "syncServerId IN (" + EmailProvider.makePlaceholders(selectionArgs.length - 1) + ")" +
                    " AND accountKey=?";

            try (Cursor c = resolver.query(
                    EmailContent.Message.CONTENT_URI,
                    new String[]{"threadId"},
                    selection,
                    selectionArgs,
                    null)) {
                if (c != null) {
                    int conversationIdColumn = c.getColumnIndex("threadId");
                    while (c.moveToNext()) {
                        String conversationId = c.getString(conversationIdColumn);
                        // Empty thread IDs are skipped and duplicates across batches are dropped,
                        // so the first-seen order is kept. The contains check scans the whole
                        // list, so cost grows with the number of results.
                        if (!TextUtils.isEmpty(conversationId) && !result.contains(conversationId)) {
                            result.add(conversationId);
                        }
                    }
                }
            }
        }
        return result;
    }
}
