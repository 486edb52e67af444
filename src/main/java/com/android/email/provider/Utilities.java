/*
 * Builds a map from each message's server id to its local row id for one mailbox. It uses a single
 * provider query: a subquery picks the messages linked to the mailbox, and messages never given a
 * server id are left out.
 */
package com.android.email.provider;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.EmailContent;

import java.util.HashMap;
import java.util.Map;

public class Utilities {
    /** serverId to local id of the messages of the mailbox that have a server id. */
    public static Map<String, Long> getServerIdToLocalIdMapForMailbox(Context context, long mailboxId) {
        final Map<String, Long> map = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[]{EmailContent.RECORD_ID, "syncServerId"},
                "_id IN (SELECT messageKey FROM MessageMailbox WHERE mailboxKey=?) AND syncServerId NOT NULL",
                new String[]{String.valueOf(mailboxId)}, null)) {
            // A null cursor leaves the map empty. If a server id appears twice, the row read last
            // wins.
            while (c != null && c.moveToNext()) {
                map.put(c.getString(1), c.getLong(0));
            }
        }
        return map;
    }
}
