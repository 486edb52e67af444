/*
 * Presents the provider's conversation rows through a position map that hides removed ids. Actions
 * go two ways: queueUpdate and delete hide rows at once and park the change in mPending until
 * commitPending sends it, while updateValues and updateBoolean write straight through. A content
 * observer only flags that the provider changed and tells the listener; sync then queries again
 * and rebuilds the map. Each new batch of held actions commits the previous one first, so undo
 * reaches only the latest batch, and close commits whatever is still held.
 */
package com.android.mail.browse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.AbstractCursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The conversations of a folder as the list shows them: the provider's rows, less the ones an
 * action has just taken out of the list. Destructive actions (archive, delete, spam, mute, ...)
 * take their rows out at once but reach the provider only when {@link #commitPending} runs, so
 * that {@link #undo} can bring them back until then. A later action commits the earlier one.
 */
public final class ConversationCursor extends AbstractCursor {
    /** The key of a conversation update that names an operation for the provider. */
    public static final String OPERATION_KEY = "operation";
    /**
     * The operation values queueOperation stores under OPERATION_KEY.
     */
    public static final String OPERATION_ARCHIVE = "archive";
    public static final String OPERATION_MUTE = "mute";
    public static final String OPERATION_REPORT_SPAM = "report_spam";
    public static final String OPERATION_REPORT_NOT_SPAM = "report_not_spam";
    public static final String OPERATION_REPORT_PHISHING = "report_phishing";
    public static final String OPERATION_DISCARD_DRAFTS = "discard_drafts";
    public static final String OPERATION_MOVE_FAILED_TO_DRAFTS = "move_failed_to_drafts";
    public static final String OPERATION_SNOOZE = "snooze";
    /** The key of folder changes: "folderUri/true" or "folderUri/false", comma separated. */
    public static final String FOLDERS_UPDATED = "folders_updated";
    /** The key of the conversation's folder list after a change. */
    public static final String UPDATE_FOLDER_COLUMN = "rawFolders";
    /** The extra of the provider's cursor with the folder's total thread count. */
    public static final String EXTRA_TOTAL_THREADS = "cursor_total_threads";

    /** Told when the provider's conversations have changed and {@link #sync} may run. */
    public interface ConversationListener {
        void onRefreshReady();
    }

    private final ContentResolver mResolver;
    private final Uri mUri;
    private final String[] mProjection;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Conversation objects by id, so repeated reads of a row give the same object; cleared
     * whenever the provider cursor is replaced.
     */
    private final Map<Long, Conversation> mConversations = new HashMap<>();
    /** Ids of conversations taken out of the list. */
    private final Set<Long> mRemoved = new HashSet<>();
    /** The actions not yet sent to the provider, by conversation id. */
    private final LinkedHashMap<Long, PendingOperation> mPending = new LinkedHashMap<>();
    /**
     * Only sets mRefreshReady and notifies; the data stays as it was until sync runs.
     */
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mRefreshReady = true;
            if (mListener != null) {
                mListener.onRefreshReady();
            }
        }
    };

    private Cursor mUnderlying;
    /**
     * mPositions[i] is the provider-cursor row shown at list position i.
     */
    private int[] mPositions = new int[0];
    /**
     * False when the query returned no cursor; isCursorReadyToShow then refuses the cursor.
     */
    private boolean mLoaded;
    /** Whether mObserver is registered on the provider's cursor. */
    private boolean mObserving;
    private boolean mRefreshReady;
    private ConversationListener mListener;

    private static final class PendingOperation {
        final Conversation mConversation;
        final ContentValues mValues;
        final boolean mDelete;

        PendingOperation(Conversation conversation, ContentValues values, boolean delete) {
            mConversation = conversation;
            mValues = values;
            mDelete = delete;
        }
    }

    public ConversationCursor(ContentResolver resolver, Uri uri, String[] projection) {
        mResolver = resolver;
        mUri = uri;
        mProjection = projection;
        // An empty cursor with the same columns lets close and the getters work before load.
        mUnderlying = new MatrixCursor(projection);
    }

    /** Queries the provider; called once before the cursor is shown. */
    public void load() {
        final Cursor cursor = mResolver.query(mUri, mProjection, null, null, null);
        // A null query result becomes an empty cursor, so mUnderlying is never null.
        setUnderlying(cursor != null ? cursor : new MatrixCursor(mProjection));
        mLoaded = cursor != null;
    }

    private void setUnderlying(Cursor cursor) {
        // The observer was registered on the old cursor, so it is unregistered before that cursor
        // is closed.
        unregisterObserver();
        // Guards against closing the cursor about to be used when the same one is passed again.
        if (mUnderlying != cursor) {
            mUnderlying.close();
        }
        mUnderlying = cursor;
        mUnderlying.registerContentObserver(mObserver);
        mObserving = true;
        // Cached conversations belong to the old rows.
        mConversations.clear();
        rebuildPositions();
    }

    /** Maps the list's rows to the provider's rows, leaving out the removed conversations. */
    private void rebuildPositions() {
        final List<Integer> positions = new ArrayList<>();
        final int idColumn = mUnderlying.getColumnIndex("_id");
        // moveToPosition returns false past the end, ending the loop. E.g. rows with ids 5, 6, 7
        // and 6 removed give positions [0, 2] and a count of 2.
        for (int i = 0; mUnderlying.moveToPosition(i); i++) {
            // Without an _id column no row can be matched, so every row shows.
            if (idColumn < 0 || !mRemoved.contains(mUnderlying.getLong(idColumn))) {
                positions.add(i);
            }
        }
        mPositions = new int[positions.size()];
        for (int i = 0; i < mPositions.length; i++) {
            mPositions[i] = positions.get(i);
        }
        // Both cursors start before the first row, as a fresh cursor does.
        mPos = -1;
        mUnderlying.moveToPosition(-1);
    }

    public void setListener(ConversationListener listener) {
        mListener = listener;
    }

    /** Whether the cursor has loaded and may be shown. */
    public static boolean isCursorReadyToShow(ConversationCursor cursor) {
        // A null, closed or never-loaded cursor is not ready.
        return cursor != null && !cursor.isClosed() && cursor.mLoaded;
    }

    /** Whether the provider's conversations changed since the last load. */
    public boolean isRefreshReady() {
        return mRefreshReady;
    }

    /** Loads the provider's conversations again; removed ones stay out until committed. */
    public void sync() {
        final Cursor cursor = mResolver.query(mUri, mProjection, null, null, null);
        // The flag is cleared even when the query fails, so a failed refresh waits for the next
        // provider change.
        mRefreshReady = false;
        if (cursor == null) {
            return;
        }
        setUnderlying(cursor);
        mLoaded = true;
        // Conversations committed to the provider are gone from it now.
        final Set<Long> present = new HashSet<>();
        final int idColumn = mUnderlying.getColumnIndex("_id");
        for (int i = 0; idColumn >= 0 && mUnderlying.moveToPosition(i); i++) {
            present.add(mUnderlying.getLong(idColumn));
        }
        // Ids the provider no longer has are dropped; ids still there, e.g. of a held action, stay
        // hidden.
        mRemoved.retainAll(present);
        // The id loop above moved the provider cursor, so positions are rebuilt and both cursors
        // reset.
        rebuildPositions();
    }

    /** The conversation of the current row. */
    public Conversation getConversation() {
        // Needs a current row; the object is cached by id.
        final long id = getLong(getColumnIndex("_id"));
        Conversation conversation = mConversations.get(id);
        if (conversation == null) {
            conversation = new Conversation(this);
            mConversations.put(id, conversation);
        }
        return conversation;
    }

    /** Marks the conversations of the list as seen by the user. */
    public void markContentsSeen() {
        final ContentValues values = new ContentValues(1);
        values.put("seen", 1);
        final List<Conversation> unseen = new ArrayList<>();
        // Walking the list moves this cursor, leaving it past the last row; updates are sent after
        // the walk.
        for (int i = 0; moveToPosition(i); i++) {
            final int seenColumn = getColumnIndex("seen");
            if (seenColumn >= 0 && getInt(seenColumn) == 0) {
                unseen.add(getConversation());
            }
        }
        for (Conversation conversation : unseen) {
            mResolver.update(conversation.uri, values, null, null);
        }
    }

    /** The user is looking at the folder now: new-mail notifications of it are over. */
    public void handleNotificationActions() {
        markContentsSeen();
    }

    // ------------------------------------------------------------ actions

    public void archive(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_ARCHIVE);
    }

    /**
     * Commits any earlier batch first, then holds a delete, which carries no values.
     */
    public void delete(Collection<Conversation> conversations) {
        commitPending();
        for (Conversation conversation : conversations) {
            mPending.put(conversation.id, new PendingOperation(conversation, null, true));
        }
        removeLocally(conversations);
    }

    public void moveFailedIntoDrafts(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_MOVE_FAILED_TO_DRAFTS);
    }

    /** The snooze dialog sets the time; here the conversation leaves the list. */
    public void snoozeSwipe(Collection<Conversation> conversations) {
        // Nothing is held, so undo does not bring these back and commitPending sends nothing for
        // them.
        removeLocally(conversations);
    }

    public void reportSpam(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_REPORT_SPAM);
    }

    public void reportNotSpam(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_REPORT_NOT_SPAM);
    }

    public void reportPhishing(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_REPORT_PHISHING);
    }

    public void mute(Collection<Conversation> conversations) {
        queueOperation(conversations, OPERATION_MUTE);
    }

    private void queueOperation(Collection<Conversation> conversations, String operation) {
        final ContentValues values = new ContentValues(1);
        values.put(OPERATION_KEY, operation);
        queueUpdate(conversations, values);
    }

    /** Takes the conversations out of the list and holds the update until committed. */
    public void queueUpdate(Collection<Conversation> conversations, ContentValues values) {
        // The earlier batch is sent first, so only this batch can be undone.
        commitPending();
        for (Conversation conversation : conversations) {
            // Keyed by id, so a conversation named twice keeps only its last action.
            mPending.put(conversation.id, new PendingOperation(conversation, values, false));
        }
        removeLocally(conversations);
    }

    /** Sends the update to the provider now; the rows stay in the list. */
    public void updateValues(Collection<Conversation> conversations, ContentValues values) {
        for (Conversation conversation : conversations) {
            mResolver.update(conversation.uri, values, null, null);
        }
    }

    /** Sets a flag column of the conversations, on them and in the provider. */
    public void updateBoolean(Collection<Conversation> conversations, String column,
            boolean value) {
        final ContentValues values = new ContentValues(1);
        values.put(column, value ? 1 : 0);
        for (Conversation conversation : conversations) {
            // Only read, starred and seen are set on the objects; any other column reaches only
            // the provider.
            if ("read".equals(column)) {
                conversation.read = value;
            } else if ("starred".equals(column)) {
                conversation.starred = value;
            } else if ("seen".equals(column)) {
                conversation.seen = value;
            }
        }
        updateValues(conversations, values);
    }

    /** Takes the conversations out of the list shown. */
    public void removeLocally(Collection<Conversation> conversations) {
        for (Conversation conversation : conversations) {
            mRemoved.add(conversation.id);
        }
        rebuildPositions();
    }

    /** Whether actions wait to be sent to the provider. */
    public boolean hasPendingOperations() {
        return !mPending.isEmpty();
    }

    /** Sends the held actions to the provider. */
    public void commitPending() {
        if (mPending.isEmpty()) {
            return;
        }
        // mPending is emptied before the provider calls, so an undo after a commit finds nothing;
        // the LinkedHashMap keeps the order actions were queued in.
        final List<PendingOperation> pending = new ArrayList<>(mPending.values());
        mPending.clear();
        for (PendingOperation op : pending) {
            if (op.mDelete) {
                mResolver.delete(op.mConversation.uri, null, null);
            } else {
                mResolver.update(op.mConversation.uri, op.mValues, null, null);
            }
        }
    }

    /** Drops the held actions and brings their conversations back into the list. */
    public void undo() {
        // Held rows become visible again and their localDeleteOnUpdate is cleared.
        for (Long id : mPending.keySet()) {
            mRemoved.remove(id);
            final Conversation conversation = mPending.get(id).mConversation;
            conversation.localDeleteOnUpdate = false;
        }
        mPending.clear();
        rebuildPositions();
    }

    /**
     * The changes of a conversation's folders, for {@link #updateValues}: each folder with
     * whether it is added (true) or removed (false).
     */
    public static void addFolderUpdates(ArrayList<Uri> folderUris, ArrayList<Boolean> add,
            ContentValues values) {
        final ArrayList<String> updates = new ArrayList<>();
        // Each entry is the folder URI with "true" or "false" appended as a path segment, e.g. a
        // folder added gives "folderUri/true"; add needs an entry for every URI.
        for (int i = 0; i < folderUris.size(); i++) {
            updates.add(folderUris.get(i).buildUpon().appendPath(String.valueOf(add.get(i)))
                    .toString());
        }
        values.put(FOLDERS_UPDATED, TextUtils.join(",", updates));
    }

    /** The folders a conversation is in after a change, for {@link #updateValues}. */
    public static void addTargetFolders(Collection<Folder> targetFolders, ContentValues values) {
        // Stores the whole folder list as one blob under UPDATE_FOLDER_COLUMN.
        values.put(UPDATE_FOLDER_COLUMN, Conversation.toFolderBlob(FolderList.copyOf(targetFolders)));
    }

    // ------------------------------------------------------------ the cursor of the list

    @Override
    public Bundle getExtras() {
        return mUnderlying.getExtras();
    }

    @Override
    public int getCount() {
        // Counts visible rows only, not the provider's rows.
        return mPositions.length;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor checks the range before calling this, so newPosition indexes mPositions
        // safely.
        return mUnderlying.moveToPosition(mPositions[newPosition]);
    }

    @Override
    public String[] getColumnNames() {
        return mUnderlying.getColumnNames();
    }

    @Override
    public String getString(int column) {
        // Column indexes are the provider cursor's, since the columns pass through unchanged.
        return mUnderlying.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mUnderlying.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mUnderlying.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mUnderlying.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mUnderlying.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mUnderlying.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mUnderlying.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return mUnderlying.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mUnderlying.isNull(column);
    }

    private void unregisterObserver() {
        if (mObserving) {
            mUnderlying.unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }

    @Override
    public void close() {
        // Held actions are committed before the provider cursor is closed, so closing the list
        // does not lose them.
        unregisterObserver();
        mListener = null;
        commitPending();
        mUnderlying.close();
        super.close();
    }
}
