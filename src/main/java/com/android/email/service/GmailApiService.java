/*
 * An Android bound service that gives clients Gmail REST API search and meeting replies through a
 * binder stub, plus static entry points that sync one Gmail mailbox. synchronizeMailboxSynchronous
 * first pushes pending local work to the server in a fixed order: deletes, then draft uploads,
 * then flag changes and moves. It then refreshes the folder's counts and messages, and for the
 * inbox it can also refresh send-as aliases into the account's from addresses. doSearch runs a
 * server search, expands the hits to whole threads, and inserts or updates local rows in batches
 * of 20. Pending-update processing records each message id as succeeded or failed and reports both
 * groups back to the provider.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.webkit.URLUtil;

import com.android.email.R;
import com.android.email.mail.Store;
import com.android.email.mail.store.EmailSyncUtils;
import com.android.email.mail.store.GmailFolder;
import com.android.email.mail.store.GmailStore;
import com.android.email.mail.store.gmailapi.GmailApiException;
import com.android.email.mail.store.gmailapi.GmailMessage;
import com.android.email.mail.store.gmailapi.GmailThread;
import com.android.email.mail.store.gmailapi.SendAsAlias;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.MessageMove;
import com.android.emailcommon.provider.MessageStateChange;
import com.android.emailcommon.service.SearchParams;
import com.android.mail.analytics.Analytics;
import com.android.mail.providers.ReplyFromAccount;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.data.CrashLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Sync any outgoing messages and handle message state changes for Gmail
 * accounts that are using the Gmail REST API.
 *
 */
public class GmailApiService extends Service {
    private static final String TAG = "GmailApiService";

    /**
     * Binder handed to clients by onBind. Only search and meeting replies are overridden here;
     * every other operation comes from EmailServiceStub.
     */
    private final EmailServiceStub mBinder = new EmailServiceStub() {
        @Override
        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
            Context context = getApplicationContext();
            try {
                // Any MessagingException or IOException from doSearch is logged and returned as 0,
                // so a caller sees a failed search the same as an empty one.
                return doSearch(context, accountId, destMailboxId, params);
            } catch (MessagingException | IOException e) {
                Log.e(TAG, "Error searching mail");
            }
            return 0;
        }

        @Override
        public void sendMeetingResponse(long messageId, int response) throws RemoteException {
            Context context = getApplicationContext();
            com.android.emailcommon.provider.EmailContent.Message msg =
                    com.android.emailcommon.provider.EmailContent.Message.restoreMessageWithId(
                            context, messageId);
            // Throwing RemoteException sends the failure back across the binder to the caller
            // rather than failing silently.
            if (msg == null) {
                throw new RemoteException("Cannot get message");
            }
            // The meeting info column holds a PackedString; only its UID and RECURRENCE_ID keys
            // are read, and either may be null.
            PackedString mi = new PackedString(msg.mMeetingInfo);
            String eventId = mi.get("UID");
            String recurrenceId = mi.get("RECURRENCE_ID");
            // A UID that is a valid URL is passed straight to the Gmail API store's
            // sendMeetingResponse. Any other UID is treated as an iCal UID and goes through
            // GoogleCalendarApi on the "primary" calendar, with the recurrence id passed along.
            if(URLUtil.isValidUrl(eventId)) {
                try {
                    GmailStore store = (GmailStore)
                            Store.getInstance(Account.restoreAccountWithId(context, msg.mAccountKey),
                                    context);
                    if (store == null) {
                        throw new RemoteException("Could not get remote store.");
                    }
                    // A false result is reported the same way as a thrown error, so the caller
                    // gets one kind of failure for both.
                    if (!store.getApi().sendMeetingResponse(eventId, response)) {
                        throw new RemoteException("Error saving response");
                    }
                } catch (MessagingException | IOException e) {
                    Log.e(TAG, "Error saving meeting response", e);
                    // The RemoteException is created from a message only; the original cause is
                    // kept in the log line above.
                    throw new RemoteException("Error saving response");
                }
            } else {
                try {
                    GoogleCalendarApi calendarApi = new GoogleCalendarApi(context,
                            Account.restoreAccountWithId(context, msg.mAccountKey));
                    calendarApi.sendMeetingResponseByiCalUID("primary", eventId, response, recurrenceId);
                } catch (MessagingException | IOException e) {
                    Log.e(TAG, "Error saving meeting response", e);
                    throw new RemoteException("Error saving response");
                }

            }
        };
    };
    /**
     * Returns how many local rows were inserted or updated. It returns 0 when the account's store
     * or the destination mailbox can't be loaded, and the cast to GmailStore requires the account
     * to use that store type.
     */
    static int doSearch(Context context, long accountId, long destMailboxId,
            SearchParams params) throws MessagingException, IOException{
        int totalSynced = 0;
        GmailStore store = (GmailStore)
                Store.getInstance(Account.restoreAccountWithId(context, accountId), context);
        Mailbox searchMailbox = Mailbox.restoreMailboxWithId(context, destMailboxId);
        // This check returns before the status is set, so a missing mailbox or store leaves the
        // mailbox's sync status untouched.
        if (searchMailbox == null || store == null) {
            return totalSynced;
        }
        // set the UI sync status for the search mailbox to "loading"
        ContentValues cv = new ContentValues(1);
        // The loading status is written before any network call. The finally block below resets it
        // on every later path, including the early return for an empty response and any thrown
        // exception.
        cv.put("uiSyncStatus", 2);
        searchMailbox.update(context, cv);
        try {
            // Only the first page of at most 100 hits is requested, because the page token
            // argument is null.
            final int MAX_SEARCH_RESULTS = 100;
            GmailMessage.MessageListResponse response = store.getApi().search(params.mFilter,
                    MAX_SEARCH_RESULTS, null, null, false);
            if (response == null || response.messages == null) {
                return 0;
            }
            // get thread ids from message response
            List<String> threadIds = new ArrayList<>();
            // Collects each thread id once, in first-seen order. For example, hits in threads A,
            // B, A give [A, B]; the contains check is linear but runs over at most 100 hits.
            for (GmailMessage message : response.messages) {
                if (!threadIds.contains(message.threadId)) {
                    threadIds.add(message.threadId);
                }
            }
            // Fetching whole threads can store more messages than the search matched, because
            // every message in a matched thread is processed below.
            List<GmailThread> threadList = store.getApi().messageIdsInThreads(threadIds, false);
            // The stored message count is the number of search hits, while the thread count is the
            // number of threads returned.
            searchMailbox.updateMessageAndThreadCount(context, response.messages.size(),
                    threadList.size());
            final HashSet<String> serverIdsSeen = new HashSet<>();
            // serverIdsSeen is passed to this call and then to addLocalMessagesWithServerIdToMap,
            // so what it holds after this call decides which local rows are looked up.
            GmailFolder.getOldestMessageTimeStampAndCollectMessageIds(threadList, null,
                    serverIdsSeen, searchMailbox);
            // Create a map to track new and updated messages
            // No need to handle deletes for search
            Map<String, Long> localMessageMap = new HashMap<>();
            List<GmailMessage> messagesToAdd = new ArrayList<>();
            List<GmailMessage> messagesToUpdate = new ArrayList<>();
            // Afterwards localMessageMap maps a Gmail message id to a local row id. A hit means
            // the message already exists locally and is updated instead of inserted.
            EmailSyncUtils.addLocalMessagesWithServerIdToMap(context, localMessageMap,
                    serverIdsSeen, accountId, false);
            for (GmailThread thread : threadList) {
                // Threads with no messages are skipped, so they add nothing to either list.
                if (thread == null || thread.messages == null) {
                    continue;
                }
                for (GmailMessage m : thread.messages) {
                    if (localMessageMap.containsKey(m.id)) {
                        messagesToUpdate.add(m);
                    } else {
                        messagesToAdd.add(m);
                    }
                }
            }
            // get a map from serverId to local mailboxId to use to set the mailbox keys for
            // the messages
            Map<String, Long> serverIdToMailboxMap = Mailbox.getServerIdToLocalIdMap(context,
                    accountId);
            // add any new messages to the database
            if (!messagesToAdd.isEmpty()) {
                // Ids are sent to messages() in batches of at most 20, and the list is reused and
                // cleared each round. For example, 45 new messages cause three requests of 20, 20
                // and 5 ids.
                final List<String> newMessages = new ArrayList<>(20);
                // Get messages ID and batch the requests
                int msgCnt = messagesToAdd.size();
                int currentMessage = 0;
                while (currentMessage < msgCnt) {
                    newMessages.clear();
                    // The inner loop advances the shared currentMessage, which is what ends the
                    // outer while loop once every id has been sent.
                    for (int i = 0; i < 20 && currentMessage < msgCnt; i++, currentMessage++) {
                        newMessages.add(messagesToAdd.get(currentMessage).id);
                    }
                    List<GmailMessage> newMessageDetails = store.getApi().messages(newMessages,
                            true);
                    // The loop walks the details that came back, not the ids requested, so
                    // totalSynced counts only messages the server actually returned.
                    for (int i = 0; i < newMessageDetails.size(); i++) {
                        GmailMessage message = newMessageDetails.get(i);
                        com.android.emailcommon.provider.EmailContent.Message localMsg = new com.android.emailcommon.provider.EmailContent.Message();
                        localMsg.mAccountKey = accountId;
                        localMsg.mMailboxes = new HashSet<Long>();
                        // Only labels that map to a local mailbox are added; labels with no local
                        // mailbox are ignored.
                        List<String> labelIds = message.labelIds;
                        if (labelIds != null) {
                            for (String mailLabel : labelIds) {
                                if (serverIdToMailboxMap.containsKey(mailLabel)) {
                                    localMsg.mMailboxes
                                            .add(serverIdToMailboxMap.get(mailLabel));
                                }
                            }
                        }
                        // The search mailbox is always added, so a result is listed there even
                        // when none of its labels match a local mailbox.
                        localMsg.mMailboxes.add(destMailboxId);

                        // mark drafts with the draft flag
                        if (labelIds != null && labelIds.contains("DRAFT")) {
                            localMsg.mFlags |= 0x100000;
                        }
                        // Content is filled from the Gmail message before the row is marked fully
                        // loaded and saved as a new row.
                        message.updateMailContentMessage(store, localMsg);
                        localMsg.mFlagLoaded = com.android.emailcommon.provider.EmailContent.Message.FLAG_LOADED_COMPLETE;
                        localMsg.save(context);

                        totalSynced++;
                    }
                }
            }
            for (GmailMessage m : messagesToUpdate) {
                // get cannot return null here, because every message in messagesToUpdate passed
                // the containsKey check above.
                long messageId = localMessageMap.get(m.id);
                com.android.emailcommon.provider.EmailContent.Message localMsg =
                    com.android.emailcommon.provider.EmailContent.Message.restoreMessageWithId(
                            context, messageId);
                // The row may have been deleted since the map was built; such messages are skipped
                // and not counted.
                if (localMsg == null) {
                    continue;
                }
                // get the mailboxes that this message shows up in
                localMsg.mMailboxes = com.android.emailcommon.provider.EmailContent.Message.getMailboxesForMessage(
                        context, messageId);
                localMsg.mMailboxes = new HashSet<Long>();
                // The mailbox set is rebuilt from the message's current labels plus the search
                // mailbox, the same rule used for new messages.
                List<String> labelIds = m.labelIds;
                if (labelIds != null) {
                    for (String mailLabel : labelIds) {
                        if (serverIdToMailboxMap.containsKey(mailLabel)) {
                            localMsg.mMailboxes.add(serverIdToMailboxMap.get(mailLabel));
                        }
                    }
                }
                localMsg.mMailboxes.add(destMailboxId);

                m.updateMailContentMessage(store, localMsg);
                localMsg.mFlagLoaded = com.android.emailcommon.provider.EmailContent.Message.FLAG_LOADED_COMPLETE;
                // The row already exists, so it is written with update and content values instead
                // of save.
                localMsg.update(context, localMsg.toContentValues());
                totalSynced++;
            }
        } finally {
            // reset the UI sync data and update the last sync time
            cv.put("syncTime", System.currentTimeMillis());
            cv.put("uiSyncStatus", 0);
            // cv still holds the earlier uiSyncStatus key; the put above replaces its value, so
            // this single update writes both the status and the sync time.
            searchMailbox.update(context, cv);
        }
        return totalSynced;
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // init gets the service instance on every bind, before the binder is returned.
        mBinder.init(this);
        return mBinder;
    }

    /**
     * Because the method is static synchronized, all calls in the process share the class lock, so
     * only one mailbox sync runs at a time across all accounts. It returns 39 when no store can be
     * obtained and 0 otherwise.
     */
    public static synchronized int synchronizeMailboxSynchronous(Context context, Account account,
            Mailbox folder, boolean loadMore, boolean loadPreviousSync)
            throws MessagingException {
        Log.d(TAG, "Synchronizing " + account.getEmailAddress() + " " + folder.mDisplayName + " ("
                + folder.mServerId + ")");
        int totalSynced = 0;

        Store remoteStore = Store.getInstance(account, context);
        if (remoteStore == null) {
            return 39;
        }

        // The cast requires the account's store to be a GmailStore; any other Store type throws
        // ClassCastException here.
        GmailStore gmailStore = (GmailStore)remoteStore;
        // A GmailApiException from pending actions is only logged, so the folder sync still runs.
        // An IOException that reaches the second catch is wrapped as an IOERROR MessagingException
        // and ends this sync.
        try {
            processPendingActionsSynchronous(context, account, gmailStore);
        } catch (GmailApiException e) {
            Log.e(TAG, "Error processing pending actions", e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR,
                    "Error processing pending actions", e);
        }
        Folder remoteFolder = remoteStore.getFolder(folder.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_ONLY);

        // The server's message and thread counts are written to the local mailbox before the
        // messages are fetched.
        folder.updateMessageAndThreadCount(context, remoteFolder.getMessageCount(),
                remoteFolder.getThreadCount());
        remoteFolder.getMessages(loadMore);

        // Sync send as aliases if the mailbox is the inbox
        if (folder.mType == Mailbox.TYPE_INBOX && loadPreviousSync) {
            try {
                SendAsAlias.SendAsListResponse sendAsAliases = gmailStore.getApi().sendAsAliases();
                if (sendAsAliases != null && sendAsAliases.sendAs != null
                        && !sendAsAliases.sendAs.isEmpty()) {
                    final JSONArray fromAccountArray = new JSONArray();
                    for (SendAsAlias alias : sendAsAliases.sendAs) {
                        // The primary address is skipped. If the server lists only the primary
                        // alias, an empty JSON array is written, which clears any custom from
                        // addresses on the account.
                        if (!alias.isPrimary) {
                            fromAccountArray.put(
                                    new ReplyFromAccount(null, account.mBaseUri, alias.sendAsEmail,
                                            alias.displayName, alias.replyToAddress,
                                            false, true /* isCustom */).serialize());
                        }
                    }
                    // update the from addresses for the account
                    final ContentValues v = new ContentValues(1);
                    v.put("accountFromAddresses", fromAccountArray.toString());
                    ContentResolver resolver = context.getContentResolver();
                    // The serialized aliases are stored on the account row, which the account's
                    // content URI identifies.
                    resolver.update(account.getUri(), v, null, null);
                }
            } catch (GmailApiException e) {
                // This uses the same split as for pending actions: API errors are logged and the
                // sync continues, while I/O errors abort it.
                Log.e(TAG, "Generic error syncing send as aliases", e);
            } catch (IOException e) {
                throw new MessagingException(MessagingException.IOERROR,
                        "IO Error syncing send as aliases", e);
            }
        }

        return totalSynced;
    }

    private static void processPendingActionsSynchronous(Context context, Account account,
            GmailStore store) throws MessagingException, IOException{
        String[] accountIdArgs = new String[] {Long.toString(account.mId)};

        // Handle deletes first for this account, then uploads
        processPendingDeletesSynchronous(context, store, accountIdArgs);
        // Deletes and uploads run before updates. processPendingDeletesSynchronous handles its own
        // exceptions, while upload and update failures reach the caller.
        processPendingUploadsSynchronous(context, store, accountIdArgs);

        // Finally, handle any pending updates for the account
        processPendingUpdatesSynchronous(context, store, account.mId);
    }

    /**
     * Goes through the account's deleted-message rows. Each row that has a server id is deleted on
     * the server, and then the local row is removed.
     */
    private static void processPendingDeletesSynchronous(Context context, GmailStore store,
            String[] accountIdArgs) {
        // id is declared outside the loop so the outer catch blocks can log the last row
        // attempted.
        long id = -1;
        try {
            Cursor deletes = context.getContentResolver().query(
                    com.android.emailcommon.provider.EmailContent.Message.DELETED_CONTENT_URI,
                    com.android.emailcommon.provider.EmailContent.MessageDeleteColumns.DELETE_PROJECTION,
                    "accountKey=?",
                    accountIdArgs, null);
            try {
                while (deletes != null && deletes.moveToNext()) {
                    String gmailMessageId = deletes.getString(deletes
                            .getColumnIndex("msgServerId"));
                    id = deletes.getLong(deletes.getColumnIndex("_id"));
                    // A row without a server id never reached the server, so it is only removed
                    // locally.
                    if (TextUtils.isEmpty(gmailMessageId)) {
                        // If the message doesn't have a server id, then skip
                        // deleting on the server
                    } else {
                        try {
                            // A GmailApiException is caught inside the loop, so the local row
                            // below is removed whatever the response code; 404 is just not logged.
                            store.getApi().deleteMessage(gmailMessageId);
                        } catch (GmailApiException e) {
                            if (e.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                                Log.e(TAG, "Could not delete message " + gmailMessageId, e);
                                // Crash reporting is sent only when the enableCrashlytics resource
                                // flag is true.
                                if (context.getResources().getBoolean(R.bool.enableCrashlytics)) {
                                    CrashLogger.log("Error permanently deleting message from gmail");
                                    CrashLogger.reportException(e);
                                }
                            }
                        }
                    }
                    // no exception, we can delete this from the deleted
                    // message table
                    context.getContentResolver().delete(
                            ContentUris
                                    .withAppendedId(
                                            com.android.emailcommon.provider.EmailContent.Message.DELETED_CONTENT_URI,
                                            id), null, null);
                }
            } finally {
                if (deletes != null) {
                    deletes.close();
                }
            }
        } catch (IOException e) {
            // Errors are logged and not rethrown, so the draft uploads and pending updates still
            // run after a failed delete pass.
            Log.e(TAG, "Unable to process pending delete for id=" + id, e);
        } catch (MessagingException e) {
            Log.e(TAG, "Unable to process pending delete for id=" + id, e);
        }
    }

    /**
     * Uploads drafts that were never uploaded, or that are marked for upload, from each mailbox
     * matching the type filter. A MessagingException stops all remaining mailboxes, while an
     * IOException goes to the caller.
     */
    private static void processPendingUploadsSynchronous(Context context, GmailStore gmailStore,
            String[] accountIdArgs) throws IOException {
        // The start time is sent to analytics only when at least one upload happened.
        long timeStarted = SystemClock.elapsedRealtime();
        ContentResolver resolver = context.getContentResolver();
        // the drafts mailboxes of the account
        Cursor mailboxIdCursor = resolver.query(Mailbox.CONTENT_URI,
                com.android.emailcommon.provider.EmailContent.ID_PROJECTION,
                "accountKey=? and type=3", accountIdArgs, null);

        if (mailboxIdCursor == null) {
            return;
        }
        boolean uploadOccurred = false;
        try {
            while (mailboxIdCursor.moveToNext()) {
                long mailboxId = mailboxIdCursor.getLong(0);
                String[] mailboxIdArg = new String[] {Long.toString(mailboxId)};

                // query for the messages in this mailbox that have not been uploaded to the server
                Cursor c = null;
                long id = -1;
                Mailbox folder = null;
                try {
                    // Picks rows with no server id, meaning never uploaded, or rows whose syncData
                    // is 'needs_upload', meaning edited since the last upload.
                    c = resolver.query(com.android.emailcommon.provider.EmailContent.Message.CONTENT_URI,
                            com.android.emailcommon.provider.EmailContent.ID_PROJECTION,
                            "mailboxKey=? and (syncServerId is null or syncServerId='' or syncData='needs_upload')",
                            mailboxIdArg, null);
                    if (c == null) {
                        return;
                    }
                    while (c.moveToNext()) {
                        // The mailbox is loaded on the first matching message. While it can't be
                        // loaded, every message in that mailbox is skipped.
                        if (folder == null) {
                            folder = Mailbox.restoreMailboxWithId(context, mailboxId);
                            if (folder == null) {
                                continue;
                            }
                        }
                        id = c.getLong(0);
                        processUploadDraft(context, gmailStore, id);
                        // uploadOccurred is set only after processUploadDraft returns without
                        // throwing.
                        uploadOccurred = true;
                    }
                } catch (MessagingException e) {
                    LogUtils.d(Logging.LOG_TAG, "Unable to process pending upsync for id=" + id
                            + ": " + e);
                    // stop processing the remaining mailboxes
                    break;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        } finally {
            if (mailboxIdCursor != null) {
                mailboxIdCursor.close();
            }
        }
        if (uploadOccurred) {
            Analytics.getInstance().sendTiming("sync",
                    SystemClock.elapsedRealtime() - timeStarted,
                    "gmail",
                    "upload");
        }
    }

    /**
     * Creates the new server draft before deleting the old copy, so a failed create leaves the
     * previous draft on the server. Afterwards the row's server id, Gmail id and sync data all
     * hold the new id, which clears 'needs_upload' so the upload query won't pick this row again.
     */
    private static void processUploadDraft(Context context, GmailStore store, long messageId)
            throws MessagingException, IOException {
        com.android.emailcommon.provider.EmailContent.Message msg =
                com.android.emailcommon.provider.EmailContent.Message.restoreMessageWithId(
                        context, messageId);

        // A row deleted since the query ran is skipped.
        if (msg == null) {
            return;
        }

        // create the draft on the server, then remove the previous server copy if there is one
        GmailMessage message = store.getApi().createDraft(context, msg);

        if (!TextUtils.isEmpty(msg.mServerId)) {
            try {
                store.getApi().deleteMessage(msg.mServerId);
            } catch (GmailApiException e) {
                // it is possible that we couldn't delete the original draft, because it's no
                // longer on the server.  Ignore that case, but log any others that might be
                // occurring when updating a draft
                if (e.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    // Errors other than 404 are logged but not thrown, so the local row still gets
                    // the new draft's id.
                    Log.e(TAG, "Error deleting existing draft", e);
                }
            }
        }
        msg.mServerId = message.id;
        msg.mGmailMessageId = message.id;
        msg.mSyncData = message.id;
        msg.update(context, msg.toContentValues());
    }

    private static void processPendingUpdatesSynchronous(Context context,
            GmailStore store, long accountId) throws IOException, MessagingException {
        long timeStarted = SystemClock.elapsedRealtime();
        // Passing false returns changes from earlier failed attempts as well as new ones, so
        // failed changes are retried here.
        List<MessageStateChange> stateChanges = MessageStateChange.getChanges(context,
                accountId, false /* Get both failed and non-failed sync attempts */);
        List<MessageMove> moves = MessageMove.getMoves(context, accountId);

        // Work continues when either list is present, even if it is empty.
        if (stateChanges == null && moves == null) {
            // Nothing to sync
            return;
        }
        MessagingException exception = null;
        IOException netException = null;

        // Keep arrays of messages that have succeeded or failed so we can report to the provider.
        // Sets of failed attempts and successful attempts
        final int SUCCESS_SET = 0;
        // These are row indexes into msgSets and msgMoveSets. Each row is sized to hold every id
        // in its list, so either row can hold them all.
        final int FAIL_SET = 1;

        long[][] msgSets = null;
        int[] currentIndex = null;

        if (stateChanges != null) {
            msgSets = new long[2][stateChanges.size()];
            // currentIndex[k] is the number of ids stored so far in row k; only that leading part
            // of each row is later reported.
            currentIndex = new int[2];
        }

        long[][] msgMoveSets = null;
        int[] currentMoveIndex = null;
        LongSparseArray<MessageMove> idToMoveMap = null;

        if (moves != null) {
            msgMoveSets = new long[3][moves.size()];
            currentMoveIndex = new int[3];

            // Maps message id to move so a move can be paired with a state change for the same
            // message. LongSparseArray keeps one value per key, so with two moves for one message
            // only the later one is kept.
            idToMoveMap = new LongSparseArray<MessageMove>(
                    moves.size());
            for (MessageMove move : moves) {
                idToMoveMap.append(move.getMessageId(), move);
            }
        }

        // After the first failure, no more server calls are made; every later change and move goes
        // straight to the fail set, so nothing is sent after an earlier change failed.
        boolean failurePropagate = false;
        if (stateChanges != null) {
            for (MessageStateChange change : stateChanges) {
                // if we have had a previous failure,
                // don't even try this one, but add it to the fail set
                if (failurePropagate) {
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            change.getMessageId(), FAIL_SET, -1);
                    continue;
                }
                // -1 in a flag field means that flag did not change.
                boolean updateReadStatus = change.getNewFlagRead() != -1;
                boolean updateFavoriteStatus = change.getNewFlagFavorite() != -1;
                MessageMove move = null;
                if (idToMoveMap != null) {
                    move = idToMoveMap.get(change.getMessageId());
                    if (move != null) {
                        // Removing the paired move marks it as handled, so the loop over leftover
                        // moves below won't send it a second time.
                        idToMoveMap.remove(move.getMessageId());
                    }
                }

                try {
                    doPendingUpdateSynchronous(context, store, updateReadStatus,
                            updateFavoriteStatus, change, move);
                    // A paired move is recorded with the same outcome as its state change; -1
                    // leaves the move sets untouched when there is no move.
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            change.getMessageId(), SUCCESS_SET, move != null ? SUCCESS_SET : -1);
                    continue; // process the next operation
                } catch (MessagingException me) {
                    exception = me;
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            change.getMessageId(), FAIL_SET, move != null ? FAIL_SET : -1);
                } catch (IOException e) {
                    netException = e;
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            change.getMessageId(), FAIL_SET, move != null ? FAIL_SET : -1);
                }
                // This is reached only from a catch block, because the success path continues to
                // the next change.
                failurePropagate = true;
            }
        }

        if (idToMoveMap != null && idToMoveMap.size() > 0) {
            // any updates that are left in this local map are move operations
            // that don't have any other changes associated with them.
            for (int i = 0; i < idToMoveMap.size(); i++) {
                // These moves have no state change, so the state-change index is -1 and msgSets,
                // which may be null, is never touched.
                MessageMove move = idToMoveMap.valueAt(i);
                // We are just updating locations here
                if (failurePropagate) {
                    // mark as a fail
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            move.getMessageId(), -1, FAIL_SET);
                    continue;
                }
                try {
                    // A move on its own is sent with both flag updates false and no state change.
                    doPendingUpdateSynchronous(context, store, false, false, null, move);
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            move.getMessageId(), -1, SUCCESS_SET);
                    continue;
                } catch (MessagingException me) {
                    exception = me;
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            move.getMessageId(), -1, FAIL_SET);
                } catch (IOException e) {
                    netException = e;
                    updateStatus(msgSets, currentIndex, msgMoveSets, currentMoveIndex,
                            move.getMessageId(), -1, FAIL_SET);
                }
                failurePropagate = true;
            }
        }

        // if we successfully performed the update on the gmail side,
        // update the messages to remove the sync failure data
        boolean updatesMade =
                (currentIndex != null && currentIndex[SUCCESS_SET] > 0) ||
                (currentMoveIndex != null && currentMoveIndex[SUCCESS_SET] > 0);

        // Because of failurePropagate, one failure in the middle puts the failed id and every id
        // after it into the fail set. For example, with changes for 5, 7 and 9 where 7 fails, the
        // success set is [5] and the fail set is [7, 9], and 9 is never sent.
        ContentResolver resolver = context.getContentResolver();
        if (msgSets != null) {
            // The count is passed because only the leading part of each row was filled.
            MessageStateChange.upsyncSuccessful(resolver, msgSets[SUCCESS_SET],
                    currentIndex[SUCCESS_SET]);
            MessageStateChange.upsyncRetry(resolver, msgSets[FAIL_SET], currentIndex[FAIL_SET]);
        }
        if (msgMoveSets != null) {
            MessageMove.upsyncSuccessful(resolver, msgMoveSets[SUCCESS_SET],
                    currentMoveIndex[SUCCESS_SET]);
            MessageMove.upsyncRetry(resolver, msgMoveSets[FAIL_SET], currentMoveIndex[FAIL_SET]);
        }

        // Only one server call can throw before failurePropagate stops further attempts, so
        // exactly one of exception and netException is set. It is rethrown after the provider has
        // recorded the retries.
        if (failurePropagate) {
            if (exception != null) {
                throw exception;
            } else {
                throw netException;
            }
        } else if (updatesMade) {
            // Timing is sent only when nothing failed and at least one change or move succeeded.
            Analytics.getInstance().sendTiming("sync",
                    SystemClock.elapsedRealtime() - timeStarted,
                    "gmail",
                    "update");
        }
    }

    /**
     * An index of -1 skips that set. The processing loops pass -1 whenever the matching arrays are
     * null, so a null array is never indexed here.
     */
    private static void updateStatus(long[][] msgSets, int[] currentIndex,
            long[][] msgMoveSets, int[] currentMoveIndex, long messageId,
            int setIndex, int setMoveIndex) {
        if (setIndex != -1) {
            msgSets[setIndex][currentIndex[setIndex]] = messageId;
            currentIndex[setIndex]++;
        }
        if (setMoveIndex != -1) {
            msgMoveSets[setMoveIndex][currentMoveIndex[setMoveIndex]] = messageId;
            currentMoveIndex[setMoveIndex]++;
        }
     }

    /**
     * Do the actual work of a pending update.
     * @param context the context to use to lookup the mail resources
     * @param store The gmail store for doing the update
     * @param updateReadStatus whether or not the readIndicator has changed
     * @param updateFavoriteStatus whether or not the favoriteIndicator has changed
     * @param update the state change, which can be null
     * @param moveUpdate contains the move update data if the message location has been changed,
     *        which can be null
     */
    private static void doPendingUpdateSynchronous(Context context, GmailStore store,
            boolean updateReadStatus, boolean updateFavoriteStatus,
            MessageStateChange update, MessageMove moveUpdate)
            throws IOException, MessagingException {
        // The destination mailbox type decides the path: TYPE_TRASH sets isTrash and type 11 sets
        // isArchive.
        boolean isTrash = false;
        boolean isArchive = false;
        if (moveUpdate != null) {
            Mailbox mailBox = Mailbox.restoreMailboxWithId(context, moveUpdate.getDestFolderKey());
            isTrash = mailBox.mType == Mailbox.TYPE_TRASH;
            isArchive = mailBox.mType == 11;
        }

        // A 404 in either step is ignored, so a message already gone from the server still counts
        // as a successful update.
        if (isTrash || isArchive) {
            try {
                processTrashOrArchive(context, store, moveUpdate);
            } catch (GmailApiException e) {
                if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // the message may already be gone from the server.  Don't gate further
                    // processing on this.
                } else {
                    throw e;
                }
            }
        }
        // A label update is made for any flag change, or for a move to any other kind of mailbox.
        // A trash or archive move that also has flag changes makes both calls, and the second one
        // sends no folder labels.
        if (updateReadStatus || updateFavoriteStatus
                || (!isArchive && !isTrash && moveUpdate != null)) {
            try {
                processPendingDataChange(context, store, updateReadStatus,
                        updateFavoriteStatus, !isArchive && !isTrash && moveUpdate != null,
                        update, moveUpdate);
            } catch (GmailApiException e) {
                if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // the message may already be gone from the server.  Don't gate further
                    // processing on this.
                } else {
                    throw e;
                }
            }
        }
    }

    private static void processPendingDataChange(Context context, GmailStore gmailStore,
            boolean upsyncRead, boolean upsyncFavorite, boolean upsyncNewLabels,
            MessageStateChange msgUpdate, MessageMove moveUpdate)
                    throws MessagingException, IOException {
        // Callers pass at least one of msgUpdate and moveUpdate; the server id comes from the
        // state change when there is one. With an empty id, nothing is sent.
        String gMessageId = msgUpdate != null ? msgUpdate.getServerId() : moveUpdate.getServerId();
        if (TextUtils.isEmpty(gMessageId)) {
            return;
        }
        List<String> removeLabelIds = new ArrayList<String>();
        List<String> addLabelIds = new ArrayList<String>();

        if (upsyncFavorite) {
            // upsyncFavorite and upsyncRead are true only when there is a state change. Read is
            // inverted: with read set to 1 and favorite set to 0, removeLabelIds becomes [STARRED,
            // UNREAD] and addLabelIds stays empty.
            if (msgUpdate.getNewFlagFavorite() != 0) {
                addLabelIds.add("STARRED");
            } else {
                removeLabelIds.add("STARRED");
            }
        }
        if (upsyncRead) {
            if (msgUpdate.getNewFlagRead() != 0) {
                removeLabelIds.add("UNREAD");
            } else {
                addLabelIds.add("UNREAD");
            }
        }

        if (upsyncNewLabels) {
            // Add the destination folder label
            addLabelIds.add(moveUpdate.getDestFolderId());
            // The source label is kept when there is no source mailbox or when the source mailbox
            // has type 4; otherwise it is removed, so the move replaces the old label.
            if (moveUpdate.getSourceFolderKey() != Mailbox.NO_MAILBOX) {
                // Determine what type of mailbox the source folder is, to decide whether
                // its label needs to be removed
                long mailboxKey = moveUpdate.getSourceFolderKey();
                Mailbox mb = Mailbox.restoreMailboxWithId(context, mailboxKey);
                if (mb.mType != 4) {
                    removeLabelIds.add(moveUpdate.getSourceFolderId());
                }
            }
        }
        // Update labels
        gmailStore.getApi().updateMessageLabels(gMessageId, removeLabelIds, addLabelIds);
    }

    /**
     * Moves with an empty server id are skipped. The local message's 0x800000 flag bit, not the
     * destination type, decides the path: with the bit clear the message is trashed, and with it
     * set the source label is removed.
     */
    private static void processTrashOrArchive(Context context, GmailStore store, MessageMove update)
            throws MessagingException, IOException {
        if (TextUtils.isEmpty(update.getServerId())) {
            return;
        }
        // The row is read only to check that flag bit.
        com.android.emailcommon.provider.EmailContent.Message localMsg =
                com.android.emailcommon.provider.EmailContent.Message.restoreMessageWithId(
                        context, update.getMessageId());
        if ((localMsg.mFlags & 0x800000) != 0x800000) {
            // Move the message to trash folder
            store.getApi().trashMessage(update.getServerId());
        } else {
            // With no source folder id, nothing is sent for a message that has the flag bit set.
            if (!TextUtils.isEmpty(update.getSourceFolderId())) {
                String folderId;
                // For example, a source of CATEGORY_SOCIAL removes the INBOX label, while a source
                // of ALL_MAIL returns without any server call.
                switch (update.getSourceFolderId()) {
                    case "CATEGORY_FORUMS":
                    case "CATEGORY_SOCIAL":
                    case "CATEGORY_UPDATES":
                    case "CATEGORY_PERSONAL":
                    case "CATEGORY_PROMOTIONS":
                        // If the source is a category, then the name of the category is used as
                        // the folder label.  We need to convert it back to inbox
                        folderId = "INBOX";
                        break;
                    case "ALL_MAIL":
                        // a message in ALL_MAIL can't be archived
                        Log.w(TAG, "Trying to archive message in ALL_MAIL, ignoring");
                        return;
                    default:
                        // if this isn't a category, then use default behavior
                        folderId = update.getSourceFolderId();
                }
                // remove the source label from the message
                store.getApi().updateMessageLabels(update.getServerId(),
                        Collections.singletonList(folderId), null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return Service.START_STICKY;
    }
}
