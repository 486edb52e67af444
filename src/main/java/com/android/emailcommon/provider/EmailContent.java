/*
 * Maps the provider's tables to Java objects and moves them through a content resolver. Each
 * subclass lists its columns in CONTENT_PROJECTION, reads a cursor row by those indexes in
 * restore() and writes the same columns, minus the id, in toContentValues(). save() inserts those
 * values at mBaseUri and takes the new id from the returned Uri, while update() sends a chosen set
 * of values to the row's own Uri. restoreContentWithId() and getContent() build an instance by
 * reflection from the first cursor row, optionally keeping a content observer that close() later
 * unregisters. Message.save() follows its own insert with body, attachment and mailbox-link rows,
 * and Insight rebuilds itself from a parcel by passing its values through a one-row cursor into
 * restore().
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The rows of EmailProvider: each subclass is one table, kept as fields, read from a cursor in
 * CONTENT_PROJECTION order and written back through toContentValues().
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.calvovik.android.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String RECORD_ID = "_id";
    /**
     * Projection for queries that need only the row id, which is read at ID_PROJECTION_COLUMN.
     */
    public static final String[] ID_PROJECTION = {RECORD_ID};
    public static final int ID_PROJECTION_COLUMN = 0;
    /**
     * Id of an object not yet inserted; isSaved() compares against it, save() refuses a saved row
     * and update() refuses an unsaved one.
     */
    public static final long NOT_SAVED = -1;

    /**
     * Each subclass constructor and restore() set this to the subclass's table Uri; save() inserts
     * here and getUri() appends mId to it.
     */
    public Uri mBaseUri;
    public long mId = NOT_SAVED;
    /**
     * Only set when restoreContentWithId() was given an observer; transient so it is left out of
     * Java serialization, and close() unregisters it.
     */
    private transient android.database.ContentObserver mObserver;

    /**
     * Reads columns by the indexes of the subclass's own CONTENT_PROJECTION, so the cursor must
     * have been queried with exactly that projection and order.
     */
    public abstract void restore(Cursor cursor);

    /**
     * The id column is left out, so an insert lets the provider choose the id and an update never
     * changes it.
     */
    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public Uri getUri() {
        // For example, a base of .../message with mId 42 gives .../message/42.
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    public Uri save(Context context) {
        // A second insert of the same object would add a duplicate row, so a saved object throws
        // instead.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    /**
     * Only the given values are sent, not toContentValues(), and the object's fields are not
     * changed by this call.
     */
    public int update(Context context, ContentValues contentValues) {
        // An unsaved row has no Uri to address, so this throws rather than updating.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    /**
     * Same lookup as the overload below, with no observer registered.
     */
    public static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] contentProjection, long id) {
        return restoreContentWithId(context, klass, contentUri, contentProjection, id, null);
    }

    /**
     * Queries the row's own Uri and returns the first row as klass, or null when the resolver
     * returns no cursor or the cursor is empty. With an observer and a found row, the observer is
     * registered and kept in mObserver so close() can later unregister it; with no row, nothing is
     * registered.
     */
    public static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] contentProjection, long id, android.database.ContentObserver observer) {
        Uri uri = ContentUris.withAppendedId(contentUri, id);
        Cursor c = context.getContentResolver().query(uri, contentProjection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            T content = c.moveToFirst() ? getContent(c, klass) : null;
            if (content != null && observer != null) {
                ((EmailContent) content).mObserver = observer;
                // notifyForDescendants is false, so only notifications on this exact row Uri reach
                // the observer.
                context.getContentResolver().registerContentObserver(uri, false, observer);
            }
            return content;
        } finally {
            // The cursor is closed in finally, so it is released even when getContent() throws.
            c.close();
        }
    }

    /** Stops the observer given when this row was restored. */
    public void close(Context context) {
        // After unregistering, the field is cleared, so a second close() finds null and does
        // nothing.
        if (mObserver != null) {
            context.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * klass needs a no-argument constructor the reflection can reach; failures become
     * IllegalStateException. The cursor must already be on a row whose column 0 is the id.
     */
    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            // The id is set before restore(), so it is present even for a subclass whose restore()
            // skips column 0.
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(Cursor c, int i) {
        return c.getString(i);
    }

    static boolean bool(Cursor c, int i) {
        // Any non-zero integer reads as true, so 1 and 2 both give true and 0 gives false.
        return c.getInt(i) != 0;
    }

    /** The join of messages and the mailboxes (folders, Gmail labels) that hold them. */
    public static final class MessageMailbox {
        /**
         * Rows pairing messageKey with mailboxKey: Message.saveMailboxes() inserts them,
         * Message.update() deletes them before reinserting, and getMailboxesForMessage() reads
         * them.
         */
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/messagemailbox");
    }

    /** Messages deleted locally whose delete is not yet sent to the server. */
    public static final class MessageDeleteColumns {
        /**
         * Columns read from rows of Message.DELETED_CONTENT_URI: the local id, then the server id
         * and account used to address the delete.
         */
        public static final String[] DELETE_PROJECTION = {RECORD_ID, "msgServerId", "accountKey"};
    }

    /**
     * One message row, plus transient body, attachments and mailbox set that save() writes into
     * their own tables after the message row.
     */
    public static final class Message extends EmailContent {
        public static final String TABLE_NAME = "Message";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        public static final Uri DELETED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");
        /** /syncedMessage/{messageId}/{mailboxId}: the message's link to one mailbox. */
        public static final Uri SYNCED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        /** /syncedThreadTimestamp/{messageId}: (received time of the message, newest time of its thread elsewhere). */
        public static final Uri SYNCED_THREAD_TIMESTAMP_URI = Uri.parse(EmailContent.CONTENT_URI + "/syncedThreadTimestamp");
        /** Messages one row per MIME message id (a message held in several mailboxes comes once). */
        public static final Uri UNIQUE_MESSAGE_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/uniqueMessage");

        /**
         * Values of mFlagLoaded, not bits: nothing fetched, fully fetched or partly fetched.
         */
        public static final int FLAG_LOADED_UNLOADED = 0;
        public static final int FLAG_LOADED_COMPLETE = 1;
        public static final int FLAG_LOADED_PARTIAL = 2;
        /**
         * Bits of mFlags, each its own power of two so they combine with |, e.g. FLAG_TYPE_REPLY |
         * FLAG_INCOMING_MEETING_INVITE is 5.
         */
        public static final int FLAG_TYPE_REPLY = 1 << 0;
        public static final int FLAG_TYPE_FORWARD = 1 << 1;
        public static final int FLAG_INCOMING_MEETING_INVITE = 1 << 2;
        /** Archived: the sync removes its inbox label on the server rather than trashing it. */
        public static final int FLAG_ARCHIVED = 0x800000;

        /**
         * The order fixes the indexes restore() reads, e.g. index 9 "syncServerId" goes into
         * mServerId and 27 "mailboxKey" into mMailboxKey. A new column must be added here, read at
         * the same index in restore() and written in toContentValues().
         */
        public static final String[] CONTENT_PROJECTION = {RECORD_ID, "displayName", "timeStamp",
                "subject", "flagRead", "flagLoaded", "flagFavorite", "flagAttachment", "flags",
                "syncServerId", "serverTimeStamp", "messageId", "accountKey", "fromList", "toList",
                "ccList", "bccList", "replyToList", "meetingInfo", "snippet", "syncData",
                "threadId", "gmailMessageId", "ewsMessageId", "inReplyTo", "messageReferences",
                "customMetadata", "mailboxKey"};

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead;
        public int mFlagLoaded;
        public boolean mFlagFavorite;
        public boolean mFlagAttachment;
        public int mFlags;
        /**
         * Stored in column syncServerId; restoreMessageWithServerIdAndAccountKey() matches on it
         * together with mAccountKey.
         */
        public String mServerId;
        public long mServerTimeStamp;
        public String mMessageId;
        public long mAccountKey;
        /**
         * The address fields hold header text; getFromAddresses() parses mFrom into Address
         * objects.
         */
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mMeetingInfo;
        public String mSnippet;
        public String mSyncData;
        public String mThreadId;
        public String mGmailMessageId;
        public String mEwsMessageId;
        public String mInReplyTo;
        /**
         * Stored in column messageReferences.
         */
        public String mReferences;
        public String mCustomMetadata;
        /** The message's own mailbox (outbox, drafts, …); it is also one of its mailboxes. */
        public long mMailboxKey;
        // Not columns: the body and attachments saved with the message, its mailboxes.
        public transient String mText;
        public transient String mHtml;
        public transient ArrayList<Attachment> mAttachments;
        /**
         * A null set means update() leaves the link rows untouched; an empty set still gets a link
         * to mMailboxKey when that is positive.
         */
        public transient java.util.Collection<Long> mMailboxes;
        public transient EwsSmartSendInfo mEwsSmartSendInfo;

        public Message() {
            // Setting the base Uri here lets a new message be inserted by save() without further
            // setup.
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mDisplayName = str(c, 1);
            mTimeStamp = c.getLong(2);
            mSubject = str(c, 3);
            mFlagRead = bool(c, 4);
            mFlagLoaded = c.getInt(5);
            mFlagFavorite = bool(c, 6);
            mFlagAttachment = bool(c, 7);
            mFlags = c.getInt(8);
            mServerId = str(c, 9);
            mServerTimeStamp = c.getLong(10);
            mMessageId = str(c, 11);
            mAccountKey = c.getLong(12);
            mFrom = str(c, 13);
            mTo = str(c, 14);
            mCc = str(c, 15);
            mBcc = str(c, 16);
            mReplyTo = str(c, 17);
            mMeetingInfo = str(c, 18);
            mSnippet = str(c, 19);
            mSyncData = str(c, 20);
            mThreadId = str(c, 21);
            mGmailMessageId = str(c, 22);
            mEwsMessageId = str(c, 23);
            mInReplyTo = str(c, 24);
            mReferences = str(c, 25);
            mCustomMetadata = str(c, 26);
            mMailboxKey = c.getLong(27);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("displayName", mDisplayName);
            v.put("timeStamp", mTimeStamp);
            v.put("subject", mSubject);
            v.put("flagRead", mFlagRead);
            v.put("flagLoaded", mFlagLoaded);
            v.put("flagFavorite", mFlagFavorite);
            v.put("flagAttachment", mFlagAttachment);
            v.put("flags", mFlags);
            v.put("syncServerId", mServerId);
            v.put("serverTimeStamp", mServerTimeStamp);
            v.put("messageId", mMessageId);
            v.put("accountKey", mAccountKey);
            v.put("fromList", mFrom);
            v.put("toList", mTo);
            v.put("ccList", mCc);
            v.put("bccList", mBcc);
            v.put("replyToList", mReplyTo);
            v.put("meetingInfo", mMeetingInfo);
            v.put("snippet", mSnippet);
            v.put("syncData", mSyncData);
            v.put("threadId", mThreadId);
            v.put("gmailMessageId", mGmailMessageId);
            v.put("ewsMessageId", mEwsMessageId);
            v.put("inReplyTo", mInReplyTo);
            v.put("messageReferences", mReferences);
            v.put("customMetadata", mCustomMetadata);
            // mailboxKey is written as this row's own column, apart from the MessageMailbox link
            // rows.
            v.put("mailboxKey", mMailboxKey);
            return v;
        }

        /** Saves the message, then its body, attachments and mailbox links. */
        @Override
        public Uri save(Context context) {
            // The message row goes in first, because the body, the attachments and the links all
            // need the mId it assigns.
            Uri uri = super.save(context);
            // A message with neither text nor HTML gets no Body row here;
            // Body.updateBodyWithMessageId() can add one later.
            if (mText != null || mHtml != null) {
                Body body = new Body();
                body.mMessageKey = mId;
                body.mTextContent = mText;
                body.mHtmlContent = mHtml;
                body.save(context);
            }
            if (mAttachments != null) {
                for (Attachment att : mAttachments) {
                    // Each attachment takes the new message id, and an account key of 0 is treated
                    // as unset and replaced by the message's account.
                    att.mMessageKey = mId;
                    if (att.mAccountKey == 0) {
                        att.mAccountKey = mAccountKey;
                    }
                    // Attachment keeps the base save(), so each attachment must still be unsaved;
                    // a saved one throws UnsupportedOperationException after the message row and
                    // body were already inserted.
                    att.save(context);
                }
            }
            // Links go in last, once mId is set; with mMailboxes null no link rows are written.
            saveMailboxes(context);
            return uri;
        }

        @Override
        public int update(Context context, ContentValues contentValues) {
            // The given values are written first; the link rows are only rewritten when mMailboxes
            // is non-null.
            int count = super.update(context, contentValues);
            if (mMailboxes != null) {
                // Every existing link of this message is deleted and the set is reinserted, so
                // afterwards the stored links equal mMailboxes plus mMailboxKey; between the two
                // steps the message has no links.
                context.getContentResolver().delete(MessageMailbox.CONTENT_URI, "messageKey=?",
                        new String[]{String.valueOf(mId)});
                saveMailboxes(context);
            }
            return count;
        }

        /**
         * The HashSet drops duplicates, e.g. mMailboxes [3, 3, 5] with mMailboxKey 5 inserts links
         * to 3 and 5 only.
         */
        private void saveMailboxes(Context context) {
            if (mMailboxes == null) {
                return;
            }
            Set<Long> mailboxes = new HashSet<>(mMailboxes);
            // A key of 0 or below, such as NO_MAILBOX, is not added as a link.
            if (mMailboxKey > 0) {
                mailboxes.add(mMailboxKey);
            }
            for (Long mailboxId : mailboxes) {
                ContentValues v = new ContentValues();
                v.put("messageKey", mId);
                v.put("mailboxKey", mailboxId);
                context.getContentResolver().insert(MessageMailbox.CONTENT_URI, v);
            }
        }

        /**
         * Null when no row has this id.
         */
        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class, CONTENT_URI, CONTENT_PROJECTION, id);
        }

        /**
         * Server ids are matched together with the account; when several rows match, the first row
         * the provider returns is used.
         */
        public static Message restoreMessageWithServerIdAndAccountKey(Context context,
                String serverId, long accountKey) {
            try (Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "syncServerId=? AND accountKey=?",
                    new String[]{serverId, String.valueOf(accountKey)}, null)) {
                // A null cursor gives null; try-with-resources skips close() for a null resource.
                return c != null && c.moveToFirst() ? getContent(c, Message.class) : null;
            }
        }

        /**
         * Reads the link table in the order the provider returns; the list is empty when the
         * message has no links or the query returns no cursor.
         */
        public static java.util.List<Long> getMailboxesForMessage(Context context, long messageId) {
            java.util.List<Long> result = new ArrayList<>();
            try (Cursor c = context.getContentResolver().query(MessageMailbox.CONTENT_URI,
                    new String[]{"mailboxKey"}, "messageKey=?",
                    new String[]{String.valueOf(messageId)}, null)) {
                while (c != null && c.moveToNext()) {
                    result.add(c.getLong(0));
                }
            }
            return result;
        }

        public Address[] getFromAddresses() {
            return Address.fromHeader(mFrom);
        }
    }

    /** Message bodies, in EmailProviderBody.db. */
    public static final class Body extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");
        /**
         * Index order read by restore(): 1 messageKey, 2 htmlContent, 3 textContent.
         */
        public static final String[] CONTENT_PROJECTION = {RECORD_ID, "messageKey", "htmlContent", "textContent"};

        /**
         * The message this body belongs to; lookups by message go through this column, not the
         * body's own id.
         */
        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mMessageKey = c.getLong(1);
            mHtmlContent = str(c, 2);
            mTextContent = str(c, 3);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("messageKey", mMessageKey);
            v.put("htmlContent", mHtmlContent);
            v.put("textContent", mTextContent);
            return v;
        }

        /**
         * Returns the first body row of the message, or null.
         */
        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            try (Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[]{String.valueOf(messageId)}, null)) {
                return c != null && c.moveToFirst() ? getContent(c, Body.class) : null;
            }
        }

        /** Updates the body of the message, or creates it when the message has none yet. */
        public static void updateBodyWithMessageId(Context context, long messageId, ContentValues values) {
            // The caller's values map is changed in place, so the insert fallback also carries the
            // messageKey.
            values.put("messageKey", messageId);
            // The update matches on messageKey; a count of 0 means no body row exists yet, and
            // only then is one inserted.
            int count = context.getContentResolver().update(CONTENT_URI, values, "messageKey=?",
                    new String[]{String.valueOf(messageId)});
            if (count == 0) {
                context.getContentResolver().insert(CONTENT_URI, values);
            }
        }
    }

    /**
     * A file attached to a message, as a row keyed by messageKey and accountKey, with its content
     * held by reference, as text or as raw bytes.
     */
    public static final class Attachment extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        public static final String FILENAME = "fileName";
        public static final String MIME_TYPE = "mimeType";
        public static final String SIZE = "size";
        /**
         * Same column name as the base constant, visible here as Attachment.RECORD_ID.
         */
        public static final String RECORD_ID = EmailContent.RECORD_ID;
        /**
         * A bit of mFlags.
         */
        public static final int FLAG_DOWNLOAD_USER_REQUEST = 1 << 1;
        /**
         * Index order read by restore(); the named constants cover the first three value columns.
         */
        public static final String[] CONTENT_PROJECTION = {RECORD_ID, FILENAME, MIME_TYPE, SIZE,
                "contentId", "contentUri", "cachedFile", "messageKey", "location", "encoding",
                "content", "flags", "contentBytes", "accountKey", "uiState", "uiDestination",
                "uiDownloadedSize"};

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        /**
         * Stored in column cachedFile.
         */
        public String mCachedFileUri;
        public long mMessageKey;
        public String mLocation;
        public String mEncoding;
        public String mContent;
        public int mFlags;
        /**
         * Read with getBlob() and written as a byte array.
         */
        public byte[] mContentBytes;
        public long mAccountKey;
        public int mUiState;
        public int mUiDestination;
        public int mUiDownloadedSize;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mFileName = str(c, 1);
            mMimeType = str(c, 2);
            mSize = c.getLong(3);
            mContentId = str(c, 4);
            mContentUri = str(c, 5);
            mCachedFileUri = str(c, 6);
            mMessageKey = c.getLong(7);
            mLocation = str(c, 8);
            mEncoding = str(c, 9);
            mContent = str(c, 10);
            mFlags = c.getInt(11);
            mContentBytes = c.getBlob(12);
            mAccountKey = c.getLong(13);
            mUiState = c.getInt(14);
            mUiDestination = c.getInt(15);
            mUiDownloadedSize = c.getInt(16);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put(FILENAME, mFileName);
            v.put(MIME_TYPE, mMimeType);
            v.put(SIZE, mSize);
            v.put("contentId", mContentId);
            v.put("contentUri", mContentUri);
            v.put("cachedFile", mCachedFileUri);
            v.put("messageKey", mMessageKey);
            v.put("location", mLocation);
            v.put("encoding", mEncoding);
            v.put("content", mContent);
            v.put("flags", mFlags);
            v.put("contentBytes", mContentBytes);
            v.put("accountKey", mAccountKey);
            v.put("uiState", mUiState);
            v.put("uiDestination", mUiDestination);
            v.put("uiDownloadedSize", mUiDownloadedSize);
            return v;
        }

        public String getContentUri() {
            return mContentUri;
        }

        public String getCachedFileUri() {
            return mCachedFileUri;
        }

        /**
         * Every attachment row of the message in provider order; an empty array when there are
         * none or the query returns no cursor.
         */
        public static Attachment[] restoreAttachmentsWithMessageId(Context context, long messageId) {
            ArrayList<Attachment> list = new ArrayList<>();
            try (Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[]{String.valueOf(messageId)}, null)) {
                while (c != null && c.moveToNext()) {
                    list.add(getContent(c, Attachment.class));
                }
            }
            return list.toArray(new Attachment[0]);
        }
    }

    /** A cursor on one row made of the id and the values, booleans as 1/0. */
    static Cursor rowCursor(String[] projection, long id, ContentValues values) {
        Object[] row = new Object[projection.length];
        row[0] = id;
        for (int i = 1; i < projection.length; i++) {
            Object v = values.get(projection[i]);
            // MatrixCursor.getInt() parses the text of a value that is not a Number, which fails
            // for "true"; storing 1/0 lets bool() read it back.
            row[i] = v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : v;
        }
        android.database.MatrixCursor c = new android.database.MatrixCursor(projection, 1);
        c.addRow(row);
        // Positioned on the single row so restore() can read it without moving.
        c.moveToFirst();
        return c;
    }

    /**
     * An insight row that can also cross a Parcel; it is written as the id followed by its
     * ContentValues.
     */
    public static final class Insight extends EmailContent implements android.os.Parcelable {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/insight");
        /** Status changes made here that are still to be sent to the server. */
        public static final Uri UPDATED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/updatedInsight");
        public static final String[] CONTENT_PROJECTION = {RECORD_ID, "insightKey",
                "messageServerId", "organizationId", "artifactKey", "eventKey", "insightTypeKey",
                "status", "userId", "completedBy", "modifiedTime", "insightTypeName",
                "insightTypeDescription", "isInsightSeen", "createdTime", "isExplicitFeedbackGiven"};
        /**
         * Columns read from UPDATED_CONTENT_URI: the local id, the insight key and the new status.
         */
        public static final String[] UPDATED_CONTENT_PROJECTION = {RECORD_ID, "insightKey", "status"};

        public String mInsightKey;
        public String mMessageServerId;
        public String mOrganizationId;
        public String mArtifactKey;
        public String mEventKey;
        public String mInsightTypeKey;
        public String mStatus;
        public String mUserId;
        public String mCompletedBy;
        public long mModifiedTime;
        public String mInsightTypeName;
        public String mInsightTypeDescription;
        public boolean mIsInsightSeen;
        public long mCreatedTime;
        public boolean mIsExplicitFeedbackGiven;

        public Insight() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mInsightKey = str(c, 1);
            mMessageServerId = str(c, 2);
            mOrganizationId = str(c, 3);
            mArtifactKey = str(c, 4);
            mEventKey = str(c, 5);
            mInsightTypeKey = str(c, 6);
            mStatus = str(c, 7);
            mUserId = str(c, 8);
            mCompletedBy = str(c, 9);
            mModifiedTime = c.getLong(10);
            mInsightTypeName = str(c, 11);
            mInsightTypeDescription = str(c, 12);
            mIsInsightSeen = bool(c, 13);
            mCreatedTime = c.getLong(14);
            mIsExplicitFeedbackGiven = bool(c, 15);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("insightKey", mInsightKey);
            v.put("messageServerId", mMessageServerId);
            v.put("organizationId", mOrganizationId);
            v.put("artifactKey", mArtifactKey);
            v.put("eventKey", mEventKey);
            v.put("insightTypeKey", mInsightTypeKey);
            v.put("status", mStatus);
            v.put("userId", mUserId);
            v.put("completedBy", mCompletedBy);
            v.put("modifiedTime", mModifiedTime);
            v.put("insightTypeName", mInsightTypeName);
            v.put("insightTypeDescription", mInsightTypeDescription);
            v.put("isInsightSeen", mIsInsightSeen);
            v.put("createdTime", mCreatedTime);
            v.put("isExplicitFeedbackGiven", mIsExplicitFeedbackGiven);
            return v;
        }

        public String getInsightKey() {
            return mInsightKey;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            // The id goes first and apart from the values, because toContentValues() leaves it
            // out; createFromParcel() reads in the same order.
            dest.writeLong(mId);
            dest.writeParcelable(toContentValues(), flags);
        }

        public static final Creator<Insight> CREATOR = new Creator<Insight>() {
            @Override
            public Insight createFromParcel(android.os.Parcel in) {
                long id = in.readLong();
                // The ContentValues class loader is passed so the framework type can be rebuilt
                // from the parcel.
                ContentValues values = in.readParcelable(ContentValues.class.getClassLoader());
                Insight insight = new Insight();
                // Rebuilding through restore() keeps the column-to-field mapping in one place;
                // restore() also resets mBaseUri.
                insight.restore(rowCursor(CONTENT_PROJECTION, id, values));
                return insight;
            }

            @Override
            public Insight[] newArray(int size) {
                return new Insight[size];
            }
        };
    }

    /**
     * An action attached to an insight, with its type, metadata text and whether carrying it out
     * completes the insight.
     */
    public static final class InsightAction extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/insightAction");
        public static final String[] CONTENT_PROJECTION = {RECORD_ID, "insightId", "actionType",
                "metadata", "completesInsight"};

        public String mInsightId;
        public String mActionType;
        public String mMetadata;
        public boolean mCompletesInsight;

        public InsightAction() {
            mBaseUri = CONTENT_URI;
        }

        /**
         * The object stays unsaved, with mId NOT_SAVED, until save() inserts it.
         */
        public InsightAction(String insightId, String actionType, String metadata, boolean completesInsight) {
            this();
            mInsightId = insightId;
            mActionType = actionType;
            mMetadata = metadata;
            mCompletesInsight = completesInsight;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mInsightId = str(c, 1);
            mActionType = str(c, 2);
            mMetadata = str(c, 3);
            mCompletesInsight = bool(c, 4);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("insightId", mInsightId);
            v.put("actionType", mActionType);
            v.put("metadata", mMetadata);
            v.put("completesInsight", mCompletesInsight);
            return v;
        }

        public String getActionType() {
            return mActionType;
        }

        public String getMetadata() {
            return mMetadata;
        }

        public boolean completesInsight() {
            return mCompletesInsight;
        }
    }
}
