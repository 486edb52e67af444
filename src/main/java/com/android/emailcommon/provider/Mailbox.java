/*
 * Stores one folder row per account, with its type, parent, sync state and message counts. Lookups
 * query by account together with type or server id and return the first matching row, while
 * getServerIdToLocalIdMap() gives a whole account's id mapping in one query. The update helpers
 * set the field and then write only that column through the base update(), so the mailbox must
 * already be saved or they throw.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** A folder (or Gmail label) of an account. */
public final class Mailbox extends EmailContent {
    public static final String TABLE_NAME = "Mailbox";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
    /**
     * Marks no mailbox; mParentKey starts at this value.
     */
    public static final long NO_MAILBOX = -1;

    /**
     * Values of mType; restoreMailboxOfType() queries by them.
     */
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_PARENT = 2;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;
    public static final int TYPE_STARRED = 9;
    public static final int TYPE_UNREAD = 10;
    public static final int TYPE_ARCHIVE = 11;
    /** Gmail's SPAM label (the stores' type numbers). */
    public static final int TYPE_SPAM = 13;
    public static final int TYPE_SNOOZE = 15;

    /** Sync extras: the mailbox to sync, and whether to fetch older mail than it holds. */
    public static final String SYNC_EXTRA_MAILBOX_ID = "__mailboxId__";
    public static final String SYNC_EXTRA_LOAD_MORE = "__loadMore__";
    /** Sync extra: the text of a server search, whose hits go into the mailbox to sync. */
    public static final String SYNC_EXTRA_SEARCH = "__search__";

    /**
     * Bits of mFlags that combine with |, e.g. FLAG_HOLDS_MAIL | FLAG_ACCEPTS_MOVED_MAIL is 24.
     */
    public static final int FLAG_HAS_CHILDREN = 1 << 0;
    public static final int FLAG_CHILDREN_VISIBLE = 1 << 1;
    public static final int FLAG_HOLDS_MAIL = 1 << 3;
    public static final int FLAG_ACCEPTS_MOVED_MAIL = 1 << 4;
    public static final int FLAG_ACCEPTS_APPENDED_MAIL = 1 << 5;
    public static final int FLAG_SUPPORTS_SETTINGS = 1 << 6;

    /**
     * The order fixes the indexes restore() reads and must stay in step with toContentValues().
     */
    public static final String[] CONTENT_PROJECTION = {RECORD_ID, "displayName", "serverId",
            "parentServerId", "parentKey", "accountKey", "type", "delimiter", "syncKey",
            "syncLookback", "syncInterval", "syncTime", "flagVisible", "flags", "syncStatus",
            "hierarchicalName", "lastFullSyncTime", "oldestSyncedMessageTimestamp",
            "messageCount", "threadCount", "uiSyncStatus", "uiLastSyncResult"};

    public String mDisplayName;
    public String mServerId;
    public String mParentServerId;
    /**
     * A new mailbox starts with no parent.
     */
    public long mParentKey = NO_MAILBOX;
    public long mAccountKey;
    public int mType;
    public int mDelimiter;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mSyncTime;
    /**
     * A new mailbox starts visible.
     */
    public boolean mFlagVisible = true;
    public int mFlags;
    public String mSyncStatus;
    public String mHierarchicalName;
    public long mLastFullSyncTime;
    public long mOldestSyncedMessageTimestamp;
    public int mMessageCount;
    public int mThreadCount;
    public int mUiSyncStatus;
    public int mUiLastSyncResult;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Returns the first matching row or null; every argument is bound as a string.
     */
    private static Mailbox restoreWhere(Context context, String selection, String... args) {
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                selection, args, null)) {
            return c != null && c.moveToFirst() ? getContent(c, Mailbox.class) : null;
        }
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        return restoreWhere(context, "accountKey=? AND type=?", String.valueOf(accountId),
                String.valueOf(type));
    }

    /** The mailbox of the account with the server id (folder path or label id), else a new unsaved one. */
    public static Mailbox getMailboxForPath(Context context, long accountId, String path) {
        Mailbox mailbox = restoreWhere(context, "accountKey=? AND serverId=?", String.valueOf(accountId), path);
        // The new Mailbox is unsaved, with no account or server id set, so the caller must fill
        // them before save().
        return mailbox != null ? mailbox : new Mailbox();
    }

    /** serverId to local id of every mailbox of the account. */
    public static Map<String, Long> getServerIdToLocalIdMap(Context context, long accountId) {
        // When two rows share a server id, the one read later overwrites the earlier entry.
        Map<String, Long> map = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(CONTENT_URI,
                new String[]{RECORD_ID, "serverId"}, "accountKey=?",
                new String[]{String.valueOf(accountId)}, null)) {
            while (c != null && c.moveToNext()) {
                map.put(c.getString(1), c.getLong(0));
            }
        }
        return map;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mServerId = c.getString(2);
        mParentServerId = c.getString(3);
        mParentKey = c.getLong(4);
        mAccountKey = c.getLong(5);
        mType = c.getInt(6);
        mDelimiter = c.getInt(7);
        mSyncKey = c.getString(8);
        mSyncLookback = c.getInt(9);
        mSyncInterval = c.getInt(10);
        mSyncTime = c.getLong(11);
        // Any non-zero value reads as visible.
        mFlagVisible = c.getInt(12) != 0;
        mFlags = c.getInt(13);
        mSyncStatus = c.getString(14);
        mHierarchicalName = c.getString(15);
        mLastFullSyncTime = c.getLong(16);
        mOldestSyncedMessageTimestamp = c.getLong(17);
        mMessageCount = c.getInt(18);
        mThreadCount = c.getInt(19);
        mUiSyncStatus = c.getInt(20);
        mUiLastSyncResult = c.getInt(21);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("displayName", mDisplayName);
        v.put("serverId", mServerId);
        v.put("parentServerId", mParentServerId);
        v.put("parentKey", mParentKey);
        v.put("accountKey", mAccountKey);
        v.put("type", mType);
        v.put("delimiter", mDelimiter);
        v.put("syncKey", mSyncKey);
        v.put("syncLookback", mSyncLookback);
        v.put("syncInterval", mSyncInterval);
        v.put("syncTime", mSyncTime);
        v.put("flagVisible", mFlagVisible);
        v.put("flags", mFlags);
        v.put("syncStatus", mSyncStatus);
        v.put("hierarchicalName", mHierarchicalName);
        v.put("lastFullSyncTime", mLastFullSyncTime);
        v.put("oldestSyncedMessageTimestamp", mOldestSyncedMessageTimestamp);
        v.put("messageCount", mMessageCount);
        v.put("threadCount", mThreadCount);
        v.put("uiSyncStatus", mUiSyncStatus);
        v.put("uiLastSyncResult", mUiLastSyncResult);
        return v;
    }

    /** The values a folder sync compares to see whether the mailbox changed. */
    public Object[] getHashes() {
        return new Object[]{mId, mDisplayName, mServerId, mParentServerId, mParentKey,
                mAccountKey, mType, mDelimiter, mSyncKey, mSyncLookback, mSyncInterval, mSyncTime,
                mFlagVisible, mFlags, mSyncStatus, mHierarchicalName};
    }

    /**
     * Picks the typed put() for Long and Integer and casts anything else to String, so a null
     * writes a null column and any other type throws ClassCastException.
     */
    private void updateColumn(Context context, String column, Object value) {
        ContentValues v = new ContentValues();
        if (value instanceof Long) {
            v.put(column, (Long) value);
        } else if (value instanceof Integer) {
            v.put(column, (Integer) value);
        } else {
            v.put(column, (String) value);
        }
        // Goes through the base update(), which throws when the mailbox is unsaved.
        update(context, v);
    }

    public void updateLastFullSyncTime(Context context, long time) {
        // The field changes before the write, so it keeps the new value even if the update throws.
        mLastFullSyncTime = time;
        updateColumn(context, "lastFullSyncTime", time);
    }

    public void updateOldestSyncedMessageTimestamp(Context context, long timestamp) {
        mOldestSyncedMessageTimestamp = timestamp;
        updateColumn(context, "oldestSyncedMessageTimestamp", timestamp);
    }

    public void updateSyncKey(Context context, String syncKey) {
        mSyncKey = syncKey;
        updateColumn(context, "syncKey", syncKey);
    }

    /**
     * Both counts go in a single update, so the row never holds one new count beside one old one.
     */
    public void updateMessageAndThreadCount(Context context, int messageCount, int threadCount) {
        mMessageCount = messageCount;
        mThreadCount = threadCount;
        ContentValues v = new ContentValues();
        v.put("messageCount", messageCount);
        v.put("threadCount", threadCount);
        update(context, v);
    }
}
