/*
 * Android bound service for an Office 365 account that answers mail searches and meeting responses
 * through an EmailServiceStub binder, plus static helpers that synchronize one mailbox. A sync
 * first pushes pending local work to the server in a fixed order: server deletes, then draft
 * uploads, then flag and move changes. Only after that does it open the remote folder, refresh the
 * mailbox counts and fetch messages. For flag and move changes, the ids of successes and failures
 * are collected in result-indexed arrays by updateStatus. They are then handed to
 * MessageStateChange and MessageMove, so successes are cleared and failures are kept for the next
 * sync.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.email.mail.Store;
import com.android.email.mail.store.Office365Store;
import com.android.email.mail.store.office365api.Office365ApiException;
import com.android.email.mail.store.office365api.Office365Message;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.MessageMove;
import com.android.emailcommon.provider.MessageStateChange;
import com.android.emailcommon.service.SearchParams;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.data.CrashLogger;

import java.io.IOException;
import java.util.List;

public class Office365ApiService extends Service {
    private static final String LOG_TAG = "Office365ApiService";

    public Office365ApiService() {
    }

    /**
     * The binder handed out by onBind. Its methods run on the binder's calling thread and reach
     * the store through the static helpers below.
     */
    private final EmailServiceStub mBinder = new EmailServiceStub() {
        // Delegates to doSearch. Messaging or IO failures are logged and reported as zero results,
        // so a caller can't tell a failed search from an empty one.
        @Override
        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
            final Context context = getApplicationContext();
            try {
                return doSearch(context, accountId, destMailboxId, params);
            } catch (MessagingException | IOException e) {
                Log.e(Office365ApiService.LOG_TAG, "Error searching mail");
                return 0;
            }
        }

        // Reads the UID from the message's packed meeting info and sends it with the response code
        // to the api. A missing message, an empty UID, a missing store, or a false result from the
        // api each surfaces as a RemoteException.
        @Override
        public void sendMeetingResponse(long messageId, int response) throws RemoteException {
            Context context = getApplicationContext();
            Message msg = Message.restoreMessageWithId(context, messageId);
            if (msg == null) {
                throw new RemoteException("Error loading message " + messageId);
            }
            PackedString info = new PackedString(msg.mMeetingInfo);
            String id = info.get("UID");
            try {
                // RemoteException is neither a MessagingException nor an IOException, so this
                // throw and the ones below bypass the catch and reach the caller unchanged.
                if (TextUtils.isEmpty(id)) {
                    throw new RemoteException("The meeting info Id is null or empty.");
                }
                final Account acct = Account.restoreAccountWithId(context, msg.mAccountKey);
                // The account must resolve to an Office365Store, or the cast throws
                // ClassCastException.
                Office365Store store = (Office365Store) Store.getInstance(acct, context);
                if (store == null) {
                    throw new RemoteException("Could not get remote store.");
                }
                if (!store.getApi().sendMeetingResponse(id, response)) {
                    throw new RemoteException("Error saving response");
                }
            } catch (MessagingException | IOException e) {
                // Messaging and IO failures are rethrown as RemoteException carrying only the
                // message text, not the cause.
                throw new RemoteException(e.getMessage());
            }
        }
    };

    /**
     * Runs the filter against the remote folder named by the destination mailbox's server id. The
     * result count is recorded as both the message and thread count of that mailbox and returned.
     * If either the mailbox or the store can't be loaded, it returns 0 without writing anything.
     */
    static int doSearch(Context context, long accountId, long destMailboxId, SearchParams params)
            throws MessagingException, IOException {
        Account acct = Account.restoreAccountWithId(context, accountId);
        Office365Store store = (Office365Store) Store.getInstance(acct, context);

        Mailbox remoteMailbox = Mailbox.restoreMailboxWithId(context, destMailboxId);
        if (remoteMailbox == null || store == null) {
            return 0;
        }

        int totalResults = 0;
        // The same values object serves both writes: the first sets only uiSyncStatus 2, and the
        // final write adds syncTime and overwrites uiSyncStatus with 0 in one update.
        ContentValues cv = new ContentValues(2);
        try {
            cv.put("uiSyncStatus", 2);
            remoteMailbox.update(context, cv);
            totalResults = store.getFolder(remoteMailbox.mServerId).search(remoteMailbox, params.mFilter);
            remoteMailbox.updateMessageAndThreadCount(context, totalResults, totalResults);
        } finally {
            cv.put("syncTime", System.currentTimeMillis());
            cv.put("uiSyncStatus", 0);
            remoteMailbox.update(context, cv);
        }

        return totalResults;
    }

    /**
     * Binds the stub to this service on every bind before returning it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mBinder.init(this);
        return mBinder;
    }

    /**
     * Static synchronized, so calls share the class lock and at most one mailbox sync runs in this
     * process at a time, across all accounts. It returns 39 when no store is available and 0 after
     * a completed pass. Pending local actions go first so the server already holds local edits
     * when its state is read; their IOException is wrapped as an IOERROR MessagingException.
     */
    public static synchronized int synchronizeMailboxSynchronous(Context context,
                                                                 Account account,
                                                                 Mailbox folder,
                                                                 boolean loadMore)
            throws MessagingException {
        Office365Store remoteStore = (Office365Store) Store.getInstance(account, context);
        if (remoteStore == null) {
            return 39;
        }

        try {
            processPendingActionsSynchronous(context, account, remoteStore);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error processing pending actions", e);
        }
        // The remote folder is opened, its counts are copied into the local mailbox, and only then
        // are messages fetched. loadMore is passed straight to getMessages.
        Folder remoteFolder = remoteStore.getFolder(folder.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_ONLY);
        folder.updateMessageAndThreadCount(context, remoteFolder.getMessageCount(), remoteFolder.getThreadCount());
        remoteFolder.getMessages(loadMore);

        return 0;
    }

    /**
     * Deletes catch and log their own failures and never throw. Uploads can throw IOException and
     * updates can throw either type; an exception from uploads skips the updates step for this
     * pass.
     */
    private static void processPendingActionsSynchronous(Context context, Account account, Office365Store store)
            throws MessagingException, IOException {
        String[] accountIdArgs = new String[] { Long.toString(account.mId) };
        processPendingDeletesSynchronous(context, store, accountIdArgs);
        processPendingUploadsSynchronous(context, store, accountIdArgs);
        processPendingUpdatesSynchronous(context, store, account.mId);
    }

    /**
     * Walks the account's deleted-message rows. Each row with a server id is deleted on the server
     * first; a 404 counts as success. The local row is removed only when shouldDelete stays true,
     * so a server failure keeps the row for the next sync. Rows without a server id are just
     * removed locally.
     */
    private static void processPendingDeletesSynchronous(Context context, Office365Store store, String[] accountIdArgs) {
        long lastMessageId = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor deletes = resolver.query(Message.DELETED_CONTENT_URI,
                    EmailContent.MessageDeleteColumns.DELETE_PROJECTION, "accountKey=?", accountIdArgs, null);
            if (deletes != null) {
                try {
                    int deletesIdColumn = deletes.getColumnIndex("msgServerId");
                    int deletesClientIdColumn = deletes.getColumnIndex(EmailContent.RECORD_ID);

                    while (deletes.moveToNext()) {
                        String id = deletes.getString(deletesIdColumn);
                        long clientId = deletes.getLong(deletesClientIdColumn);
                        boolean shouldDelete = true;
                        if (!TextUtils.isEmpty(id)) {
                            try {
                                store.getApi().deleteMessage(id);
                            } catch (Office365ApiException e) {
                                // A message already gone from the server counts as deleted.
                                if (e.getResponseCode() != 404) {
                                    shouldDelete = false;
                                    Log.e(LOG_TAG, "Could not delete message " + id);
                                    CrashLogger.reportException(e);
                                }
                            }
                        }
                        if (shouldDelete) {
                            Uri uri = ContentUris.withAppendedId(Message.DELETED_CONTENT_URI, clientId);
                            resolver.delete(uri, null, null);
                        }
                    }
                } finally {
                    deletes.close();
                }
            }
        } catch (IOException|MessagingException e) {
            Log.e(LOG_TAG, "Unable to process pending delete for id=" + lastMessageId, e);
            CrashLogger.reportException(e);
        }
    }

    /**
     * For every type 3 mailbox of the account, finds messages with no server id or with syncData
     * 'needs_upload' and uploads each through processUploadDraft. A MessagingException ends the
     * whole pass after a debug log, while an IOException propagates to the caller.
     */
    private static void processPendingUploadsSynchronous(Context context, Office365Store store, String[] accountIdArgs)
            throws IOException {
        long lastMessageId = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor mailboxes = resolver
                    .query(Mailbox.CONTENT_URI,
                            EmailContent.ID_PROJECTION,
                            "accountKey=? and type=3", accountIdArgs, null);
            if (mailboxes == null) {
                return;
            }
            try {
                while (mailboxes.moveToNext()) {
                    long mailboxId = mailboxes.getLong(EmailContent.ID_PROJECTION_COLUMN);
                    String[] mailboxIdArgs = new String[] { Long.toString(mailboxId) };
                    Cursor updates = resolver.query(Message.CONTENT_URI,
                            EmailContent.ID_PROJECTION,
                            "mailboxKey=? and (syncServerId is null or syncServerId='' or syncData='needs_upload')",
                            mailboxIdArgs, null);
                    // A null cursor for one mailbox returns from the whole method, skipping the
                    // remaining mailboxes. The outer finally still closes the mailboxes cursor.
                    if (updates == null) {
                        return;
                    }
                    try {
                        Mailbox mailbox = null;
                        while (updates.moveToNext()) {
                            // The mailbox row is loaded only once a pending message is found, so
                            // mailboxes with nothing to upload cost no extra read. If it can't be
                            // loaded, mailbox stays null and every message of that mailbox is
                            // skipped.
                            if (mailbox == null) {
                                mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
                                if (mailbox == null) {
                                    continue;
                                }
                            }
                            lastMessageId = updates.getLong(EmailContent.ID_PROJECTION_COLUMN);
                            processUploadDraft(context, store, mailbox, lastMessageId);
                        }
                    } finally {
                        updates.close();
                    }
                }
            } finally {
                mailboxes.close();
            }
        } catch (MessagingException e) {
            LogUtils.d(Logging.LOG_TAG, "Unable to process pending upsync for id=" + lastMessageId
                    + ": " + e);
        }
    }

    /**
     * Picks the body by priority: HTML content first, then text content. With neither, or with no
     * body row, it sends an HTML body of a single space. Recipient lists are set only for
     * non-empty fields, and From uses the single-address conversion.
     */
    private static Office365Message buildDraftMessage(Message localMessage, Body body) {
        Office365Message draft = new Office365Message();

        draft.Subject = localMessage.mSubject;
        if (body != null && body.mHtmlContent != null) {
            draft.Body = new Office365Message.BodyData();
            draft.Body.ContentType = "HTML";
            draft.Body.Content = body.mHtmlContent;
        } else if (body != null && body.mTextContent != null) {
            draft.Body = new Office365Message.BodyData();
            draft.Body.ContentType = "Text";
            draft.Body.Content = body.mTextContent;

        } else {
            draft.Body = new Office365Message.BodyData();
            draft.Body.ContentType = "HTML";
            draft.Body.Content = " ";
        }
        if (!TextUtils.isEmpty(localMessage.mTo)) {
            draft.ToRecipients = Office365Message.emailsFromAddresses(Address.parse(localMessage.mTo));
        }
        if (!TextUtils.isEmpty(localMessage.mCc)) {
            draft.CcRecipients = Office365Message.emailsFromAddresses(Address.parse(localMessage.mCc));
        }
        if (!TextUtils.isEmpty(localMessage.mBcc)) {
            draft.BccRecipients = Office365Message.emailsFromAddresses(Address.parse(localMessage.mBcc));
        }
        if (!TextUtils.isEmpty(localMessage.mFrom)) {
            draft.From= Office365Message.emailFromAddresses(Address.parse(localMessage.mFrom));
        }
        // The chained assignment sets both IsDraft and IsRead to TRUE.
        draft.IsDraft = draft.IsRead = Boolean.TRUE;

        return draft;
    }

    /**
     * Chooses how to push one local draft. With a server id, it modifies the existing draft, or
     * creates a new one on a 404. With an In-Reply-To header, it looks up the server id of the
     * original message and creates the draft in that thread, or standalone if the lookup is empty
     * or gets a 404. Otherwise it creates a standalone draft. Other api errors propagate.
     */
    private static void processUploadDraft(Context context, Office365Store store, Mailbox mailbox,
                                           long messageId) throws MessagingException, IOException {
        Message localMessage = Message.restoreMessageWithId(context, messageId);
        if (localMessage == null) {
            return;
        }

        Body body = Body.restoreBodyWithMessageId(context, messageId);
        Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, messageId);

        Office365Message draft = buildDraftMessage(localMessage, body);

        String newId;
        if (!TextUtils.isEmpty(localMessage.mServerId)) {

            try {
                // Set before the call so that a successful modify keeps the existing server id.
                newId = localMessage.mServerId;
                store.getApi().modifyDraft(draft, localMessage.mServerId, attachments);
            } catch (Office365ApiException e) {
                if (e.getResponseCode() == 404) {
                    newId = store.getApi().createDraft(draft, attachments, null);
                } else {
                    throw e;
                }
            }
        } else if (!TextUtils.isEmpty(localMessage.mInReplyTo)) {
            try {
                String threadId = store.getApi().getMessageIdFromMimeMessageId(localMessage.mInReplyTo);
                if (!TextUtils.isEmpty(threadId)) {
                    newId = store.getApi().createDraft(draft, attachments, threadId);
                } else {
                    newId = store.getApi().createDraft(draft, attachments, null);
                }
            } catch (Office365ApiException e) {
                if (e.getResponseCode() == 404) {
                    newId = store.getApi().createDraft(draft, attachments, null);
                } else {
                    throw e;
                }
            }
        } else {
            newId = store.getApi().createDraft(draft, attachments, null);
        }
        // Writing the id into both fields replaces the 'needs_upload' marker and fills
        // syncServerId. For a non-empty id, the message then no longer matches the pending-upload
        // query.
        localMessage.mServerId = newId;
        localMessage.mSyncData = newId;
        localMessage.update(context, localMessage.toContentValues());
    }

    /**
     * Pushes flag changes and moves, pairing any change and move for the same message into one
     * processPendingDataChange call. Each result is logged into upsyncChanges and upsyncMoves,
     * with row 0 for success and row 1 for retry. Each change and each move is recorded at most
     * once, so the counts never exceed the list sizes used to allocate the rows.
     */
    private static void processPendingUpdatesSynchronous(Context context,
                                                         Office365Store store, long accountId) throws MessagingException, IOException {
        List<MessageStateChange> stateChanges = MessageStateChange.getChanges(context, accountId, false);
        List<MessageMove> moves = MessageMove.getMoves(context, accountId);

        if (stateChanges == null && moves == null) {
            // Nothing to upsync.
            return;
        }

        // Examine the logs of pending changes and updates.
        // Remember the IDs of the successes and failures.
        long[][] upsyncChanges = null;
        int[] upsyncChangeCount = null;
        if (stateChanges != null) {
            upsyncChanges = new long[2][stateChanges.size()];
            upsyncChangeCount = new int[2];
        }
        long[][] upsyncMoves = null;
        int[] upsyncMoveCount = null;
        LongSparseArray<MessageMove> moveUpsyncMap = null;
        if (moves != null) {
            upsyncMoves= new long[3][moves.size()];
            upsyncMoveCount = new int[3];
            // Keyed by local message id, and a later move for the same id replaces an earlier one.
            // Moves paired with a change are removed, so the second loop sees only unpaired moves.
            // For example, with changes for 5 and 7 and moves for 7 and 9, message 7 goes in one
            // call and 9 is left for the second loop.
            moveUpsyncMap = new LongSparseArray<>(moves.size());
            for (MessageMove move : moves) {
                moveUpsyncMap.append(move.getMessageId(), move);
            }
        }
        // Once an upsync fails, the remaining entries are only marked for retry.
        boolean upsyncFailed = false;
        MessagingException me = null; IOException ioe = null;
        if (stateChanges != null) {
            for (MessageStateChange nextChange : stateChanges) {
                if (upsyncFailed) {
                    // After a failure, the change is marked for retry without contacting the
                    // server. Its paired move stays in the map and is marked for retry in the
                    // second loop, because upsyncFailed is still true there.
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves,
                            upsyncMoveCount, nextChange.getMessageId(), 1, -1);
                    continue;
                }

                MessageMove eachMove = null;
                if (moveUpsyncMap != null) {
                    eachMove = moveUpsyncMap.get(nextChange.getMessageId());
                    if (eachMove != null) {
                        moveUpsyncMap.remove(eachMove.getMessageId());
                    }
                }

                try {
                    processPendingDataChange(context, store, nextChange, eachMove);
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            nextChange.getMessageId(), 0, eachMove != null ? 0 : -1);
                } catch (MessagingException mex) {
                    me = mex;
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            nextChange.getMessageId(), 1, eachMove != null ? 1 : -1);
                    upsyncFailed = true;
                } catch (IOException iox) {
                    ioe = iox;
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            nextChange.getMessageId(), 1, eachMove != null ? 1 : -1);
                    upsyncFailed = true;
                }
            }
        }

        if (moveUpsyncMap != null && moveUpsyncMap.size() > 0) {
            // Nothing is removed from the map inside this loop, so index-based access stays valid.
            for (int i = 0; i < moveUpsyncMap.size(); i++) {
                MessageMove eachMove = moveUpsyncMap.valueAt(i);

                if (upsyncFailed) {
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves,
                            upsyncMoveCount, eachMove.getMessageId(), -1, 1);
                    continue;
                }

                try {
                    processPendingDataChange(context, store, null, eachMove);
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            eachMove.getMessageId(), -1, 0);
                } catch (MessagingException mex) {
                    me = mex;
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            eachMove.getMessageId(), -1, 1);
                    upsyncFailed = true;
                } catch (IOException e) {
                    ioe = e;
                    updateStatus(upsyncChanges, upsyncChangeCount, upsyncMoves, upsyncMoveCount,
                            eachMove.getMessageId(), -1, 1);
                    upsyncFailed = true;
                }
            }
        }

        // Results are written to the providers before any rethrow, so the outcomes recorded up to
        // the failure are kept.
        ContentResolver resolver = context.getContentResolver();
        if (upsyncChanges != null) {
            // Handle the upsynced changes.
            MessageStateChange.upsyncSuccessful(resolver, upsyncChanges[0], upsyncChangeCount[0]);
            MessageStateChange.upsyncRetry(resolver, upsyncChanges[1], upsyncChangeCount[1]);
        }
        if (upsyncMoves != null) {
            // Handle the move upsyncs.
            MessageMove.upsyncSuccessful(resolver, upsyncMoves[0], upsyncMoveCount[0]);
            MessageMove.upsyncRetry(resolver, upsyncMoves[1], upsyncMoveCount[1]);
        }

        // Now throw maybe
        if (upsyncFailed) {
            // Work stops being attempted after the first failure, so exactly one of me and ioe is
            // set here.
            if (me != null) {
                throw me;
            } else {
                throw ioe;
            }
        }
    }

    // A result of -1 leaves the corresponding log untouched.
    private static void updateStatus(long[][] upsyncChanges, int[] upsyncChangeCount,
                              long[][] upsyncMoves, int[] upsyncMoveCount, long messageId,
                              int changeResult, int moveResult) {
        if (changeResult != -1) {
            upsyncChanges[changeResult][upsyncChangeCount[changeResult]] = messageId;
            upsyncChangeCount[changeResult]++;
        }
        if (moveResult != -1) {
            upsyncMoves[moveResult][upsyncMoveCount[moveResult]] = messageId;
            upsyncMoveCount[moveResult]++;
        }
    }

    /**
     * A change with no server id is skipped; a move with no server id returns early. Api 404 errors
     * on update or move are logged and treated as success; other api errors propagate for retry.
     */
    private static void processPendingDataChange(Context context, Office365Store store, MessageStateChange change, MessageMove move)
            throws MessagingException, IOException {

        // Builds a partial message holding only the flags whose new value isn't -1, with favorite
        // mapped to Flagged or NotFlagged. If both are -1, an empty update is still sent.
        if (change != null) {
            if (TextUtils.isEmpty(change.getServerId())) {
                Log.w(LOG_TAG, "Trying to update message without server id");
            } else {
                Office365Message updatedMessage = new Office365Message();
                if (change.getNewFlagRead() != -1) {
                    updatedMessage.IsRead = change.getNewFlagRead() != 0;
                }
                if (change.getNewFlagFavorite() != -1) {
                    updatedMessage.Flag = new Office365Message.FlagData();
                    updatedMessage.Flag.FlagStatus = change.getNewFlagFavorite() != 0 ? "Flagged" : "NotFlagged";
                }

                try {
                    store.getApi().updateMessage(change.getServerId(), updatedMessage);
                } catch (Office365ApiException e) {
                    if (e.getResponseCode() != 404) {
                        throw e;
                    }
                    Log.w(LOG_TAG, "Message not found, ignoring", e);
                }
            }
        }

        if (move != null) {
            if (TextUtils.isEmpty(move.getServerId())) {
                Log.w(LOG_TAG, "Trying to move message without server id");
                // Returning normally here, after any change has already been sent, lets the caller
                // record this move as a success.
                return;
            }

            // A missing local message skips the server move, and the move is still reported as a
            // success.
            Message msg = Message.restoreMessageWithId(context, move.getMessageId());
            if (msg != null) {
                try {
                    String newId = store.getApi().moveMessage(move.getServerId(), move.getDestFolderId());
                    // The id returned by the move replaces the local server id and the derived EWS
                    // id. An empty id leaves the local row as it was.
                    if (!TextUtils.isEmpty(newId)) {
                        msg.mServerId = newId;
                        msg.mEwsMessageId = Office365Message.getEwsIdFromId(newId);
                        msg.update(context, msg.toContentValues());
                    }
                } catch (Office365ApiException e) {
                    if (e.getResponseCode() != 404) {
                        throw e;
                    }
                    Log.w(LOG_TAG, "Message not found, ignoring", e);
                }
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
