/*
 * Mirrors one Gmail label into a local Mailbox row and its messages, using the API client and
 * account held by GmailStore. open reads the label's message and thread totals, and getMessages is
 * the sync entry point. When asked for more, it pages older messages through loadMore. Otherwise
 * it tries an incremental sync from the stored history id, or falls back to a full sync that lists
 * the label, expands threads, splits new from changed messages and deletes local leftovers. Both
 * paths write through fetchNewMessages and updateMessages and share the lazily loaded mMailbox,
 * and the synced data lands in the provider rather than in the returned arrays.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.email.R;
import com.android.email.mail.store.gmailapi.GmailApiException;
import com.android.email.mail.store.gmailapi.GmailHistoryId;
import com.android.email.mail.store.gmailapi.GmailMessage;
import com.android.email.mail.store.gmailapi.GmailThread;
import com.android.email.mail.store.gmailapi.History;
import com.android.email.mail.store.gmailapi.Label;
import com.android.email.mail.store.gmailapi.Profile;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;
import com.android.mail.analytics.Analytics;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A {@link GmailFolder} is the GMail representation of a folder. A folder is also called
 * a label in the Gmail world. The concept and process used by GmailFolder is equivalent to a
 * GMail label.
 */
public class GmailFolder extends Folder {

    /**
     * Label id sent to every API call and returned by getName; the value "ALL_MAIL" is handled
     * specially in open.
     */
    private String mId;
    private GmailStore mStore;
    /**
     * Both counts stay -1 until open succeeds; close resets only the message count, so the thread
     * count keeps its last opened value.
     */
    private int mMessageCount = -1;
    private int mThreadCount = -1;

    /**
     * Local mailbox for this label, filled on first use by initMailbox; getMessages throws and
     * save fails while it is still null.
     */
    public Mailbox mMailbox;
    /**
     * Hashes of mMailbox as last written by save, compared on the next save to skip an update when
     * nothing changed.
     */
    public Object[] mHash;

    /**
     * Construction does no I/O; the counts are only known after open.
     */
    public GmailFolder(String folderId, GmailStore store) {
        mId = folderId;
        mStore = store;
    }

    @Override
    public OpenMode getMode() throws MessagingException {
        return null;
    }

    /**
     * All mail is not requested as a label, so its totals come from the account profile; any other
     * id is looked up as a label, and an IOException is rethrown as an IOERROR MessagingException.
     */
    @Override
    public void open(OpenMode mode) throws MessagingException {
        try {
            if ("ALL_MAIL".equals(mId)) {
                Profile p = mStore.getApi().profile();
                mMessageCount = p.messagesTotal;
                mThreadCount = p.threadsTotal;
            } else {
                Label l = mStore.getApi().label(mId);
                mMessageCount = l.messagesTotal;
                mThreadCount = l.threadsTotal;
            }
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error opening label", e);
        }
    }

    @Override
    public void appendMessage(Context context, Message message, boolean markRead)
            throws MessagingException {

    }

    @Override
    public boolean create(FolderType type) throws MessagingException {
        return false;
    }

    @Override
    public void close(boolean expunge) {
        mMessageCount = -1;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return mMessageCount;
    }

    @Override
    public int getThreadCount() throws MessagingException {
        return mThreadCount;
    }

    @Override
    public Message createMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public Message[] expunge() throws MessagingException {
        return new Message[] {};
    }

    @Override
    public boolean exists() throws MessagingException {
        return false;
    }

    @Override
    public Flag[] getPermanentFlags() throws MessagingException {
        return new Flag[] {};
    }

    @Override
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {

    }

    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {

    }

    /**
     * Runs one sync step and always returns an empty array (or null when the account has no local
     * mailboxes); the synced messages are written to the provider, not returned.
     */
    @Override
    public Message[] getMessages(boolean fetchMore) throws MessagingException {
        long startTime = SystemClock.elapsedRealtime();

        // Both branches below read mMailbox, so it must be resolved before choosing between paging
        // older mail and syncing.
        initMailbox();
        if (mMailbox == null) {
            throw new MessagingException("Local mailbox missing for Label " + mId);
        }

        // A fetch-more request only extends the window into older mail and never touches the
        // stored history id.
        if (fetchMore) {
            try {
                loadMore();
                Analytics.getInstance().sendTiming("sync",
                        SystemClock.elapsedRealtime() - startTime, "gmail", "more");
            } catch (IOException e) {
                throw new MessagingException(MessagingException.IOERROR,
                        "Failed to fetch more emails", e);
            }
            return new Message[] {};
        }
        mStore.getContext().getContentResolver();

        try {
            // elapsedRealtime counts milliseconds since boot, so a stored time from before a
            // reboot yields a negative difference, which is treated like an expired interval.
            long timeSinceLastFullSync = SystemClock.elapsedRealtime() - mMailbox.mLastFullSyncTime;
            Context context = mStore.getContext();
            if (timeSinceLastFullSync >= 259200000L
                    || timeSinceLastFullSync < 0) {
                // If the time since last full sync exceeds the sync interval, or if a negative
                // time since last full sync is returned, clear the historyId and do a full sync.
                GmailHistoryId.clearHistoryId(context, mStore.getAccount(), this);
            }

            // A null or zero id, including right after the clear above, skips the history path and
            // goes straight to the full sync.
            BigInteger historyId = GmailHistoryId.getHistoryId(context, mStore.getAccount(), this);
            if (historyId != null && !BigInteger.ZERO.equals(historyId)) {
                // We have a history Id, so try syncing from this historyId...

                History.HistoryListResponse historyResponse;
                try {
                    historyResponse = mStore.getApi().history(mId, historyId.toString());
                } catch (GmailApiException e1) {
                    // A 404 means the server can no longer serve history from this id, so the id
                    // is cleared and historyResponse stays null, which falls through to the full
                    // sync.
                    if (e1.getResponseCode() == 404) {
                        context.getResources().getBoolean(R.bool.enableCrashlytics);
                        GmailHistoryId.clearHistoryId(context, mStore.getAccount(), this);
                        historyResponse = null;
                    } else {
                        throw new MessagingException("Error fetching history", e1);
                    }
                } catch (IOException e2) {
                    throw new MessagingException(MessagingException.IOERROR, "Error fetching history",
                            e2);
                }

                // A response that carries a next page token is not applied at all; the id is
                // cleared in the else branch and the full sync below runs instead.
                if (historyResponse != null) {
                    // Paginated responses from the sever aren't handled.
                    if (TextUtils.isEmpty(historyResponse.nextPageToken)) {
                        context.getResources().getBoolean(R.bool.enableCrashlytics);
                        try {
                            // Without a new id there would be nothing to save after applying, so
                            // the id is cleared and the call fails; the next call then does a full
                            // sync.
                            if (TextUtils.isEmpty(historyResponse.historyId)) {
                                GmailHistoryId.clearHistoryId(context, mStore.getAccount(), this);
                                throw new MessagingException("No historyId received with history list");
                            }
                            if (historyResponse.history != null) {
                                applyHistory(historyResponse.history);
                            }
                            // The new id is saved only after applyHistory returns, so a failure
                            // while applying leaves the old id and the same history range is
                            // requested again next time.
                            GmailHistoryId.saveHistoryId(context, mStore.getAccount(), this,
                                    new BigInteger(historyResponse.historyId));
                        } catch (IOException e) {
                            throw new MessagingException(MessagingException.IOERROR,
                                    "Error applying history", e);
                        }
                        Analytics.getInstance().sendTiming("sync",
                                SystemClock.elapsedRealtime() - startTime,
                                "gmail",
                                "history");
                        return new Message[]{};
                    } else {
                        context.getResources().getBoolean(R.bool.enableCrashlytics);
                        GmailHistoryId.clearHistoryId(context, mStore.getAccount(), this);
                    }
                }
            }
            // History sync is not possible, so fall back to a full sync...
            // Step 1: Retrieve the IDs of all locally stored messages
            Map<String, Long> existingMessages =
                    Utilities.getServerIdToLocalIdMapForMailbox(mStore.getContext(),
                    mMailbox.mId);
            // Step 2: Map the server ids of this account's labels to local mailbox ids
            Map<String, Long> serverMessages =
                    Mailbox.getServerIdToLocalIdMap(mStore.getContext(), mStore.getAccount().mId);

            // serverMessages maps each label's server id to its local mailbox id; with no
            // mailboxes nothing could be filed, so the sync stops before any message request.
            if (serverMessages.isEmpty()) {
                return null; // No local mailboxes for this account.
            }

            List<GmailMessage> messages = null;
            try {
                // The last entry of this listing marks the edge of the sync window used below.
                messages = mStore.getApi().messageIdsInLabel(mId, 100);
            } catch (IOException e) {
                throw new MessagingException(MessagingException.IOERROR, "Error synchronizing messages", e);
            }
            if (messages == null) {
                // The listing of an empty label has no messages field.
                messages = new ArrayList<>();
            }

            // Step 3: Find the thread IDs for each message retrieved from user's sync window
            List<String> threads = new ArrayList<>();
            // Thread ids are deduplicated in first-seen order, e.g. messages in threads A, A, B
            // give [A, B], so each thread is requested once.
            for (GmailMessage message : messages) {
                if (!threads.contains(message.threadId)) {
                    threads.add(message.threadId);
                }
            }

            // Step 4: fetch thread info, and build the list of new and modified threads
            List<GmailThread> gthreads = mStore.getApi().messageIdsInThreads(threads, false);
            // The last message ID in the listing marks the edge of the sync window. Its thread's
            // timestamp becomes the new oldest synced timestamp. An empty label listing gives a
            // null ID, so the current oldest synced timestamp is kept.
            String syncWindowLastMessageId = messages.isEmpty()
                    ? null : messages.get(messages.size() - 1).id;
            Set<String> messagesReceivedInMeta = new HashSet<String>();
            // Every message id in the returned threads goes into messagesReceivedInMeta, and the
            // returned value is the internal date of the window-edge message, or the mailbox's
            // current oldest timestamp if that message is not in any thread.
            long requiredWindowSize = getOldestMessageTimeStampAndCollectMessageIds(gthreads,
                    syncWindowLastMessageId, messagesReceivedInMeta, mMailbox);

            // Local entries for the collected server ids are merged into existingMessages, which
            // the loop below uses to split messages already stored from those to download.
            EmailSyncUtils.addLocalMessagesWithServerIdToMap(mStore.getContext(), existingMessages,
                    messagesReceivedInMeta, mStore.getAccount().mId, false);
            List<GmailMessage> newMessages = new ArrayList<GmailMessage>();
            List<GmailMessage> changedMessages = new ArrayList<GmailMessage>();

            // Null threads and threads without messages are skipped; every other thread message
            // goes to exactly one of the two lists.
            for (GmailThread thread : gthreads) {
                if (thread == null || thread.messages == null) continue;
                for (GmailMessage message : thread.messages) {
                    if (existingMessages.containsKey(message.id)) {
                        changedMessages.add(message);
                    } else {
                        newMessages.add(message);
                    }
                }
            }

            // The stored history id (null becomes zero) is raised to the highest history id of
            // each saved message, then carried through updateMessages, which raises it further.
            BigInteger newHistoryId = fetchNewMessages(historyId, newMessages, serverMessages);
            // updateMessages removes each message it updates from existingMessages, so afterwards
            // the map holds only local messages that were not seen on the server in this window.
            newHistoryId = updateMessages(newHistoryId, changedMessages, serverMessages,
                    existingMessages);

            // Update the oldest synced message timestamp for this mailbox
            mMailbox.updateOldestSyncedMessageTimestamp(mStore.getContext(), requiredWindowSize);

            // Each remaining local message is deleted from this mailbox, since the full listing no
            // longer contains it.
            for (long messageToBeDeletedId : existingMessages.values()) {
                EmailSyncUtils.deleteMessage(mStore.getContext(), mStore.getAccount().mId,
                        mMailbox.mId, messageToBeDeletedId, false);
            }

            // The new history id and the full-sync time are recorded only after every write
            // succeeded, so an exception earlier leaves the old values and the next call repeats
            // the work.
            GmailHistoryId.saveHistoryId(mStore.getContext(), mStore.getAccount(), this, newHistoryId);
            Analytics.getInstance().sendTiming("sync",
                    SystemClock.elapsedRealtime() - startTime,
                    "gmail", "full");
            mMailbox.updateLastFullSyncTime(mStore.getContext(), SystemClock.elapsedRealtime());

        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error synchronizing messages", e);
        }
        return new Message[] {};
    }

    /**
     * Adds every message id from the non-null threads to messagesReceivedInMeta and returns the
     * internalDate of the message whose id equals syncWindowLastMessageId, else the mailbox's
     * current oldest timestamp. For example, threads holding m1 (1000) and m2 (500) with edge id
     * m2 give 500, and a null edge id gives the mailbox value unchanged. If the edge id occurs
     * more than once, the last match wins.
     */
    public static long getOldestMessageTimeStampAndCollectMessageIds(List<GmailThread> gthreads,
            String syncWindowLastMessageId, Set<String> messagesReceivedInMeta, Mailbox mailbox) {
        long oldestmsgTimeStamp = mailbox.mOldestSyncedMessageTimestamp;
        for (int i = 0; i < gthreads.size(); i ++) {
            GmailThread gthread = gthreads.get(i);
            if (gthread == null || gthread.messages == null) continue;
            for (GmailMessage message : gthread.messages) {
                messagesReceivedInMeta.add(message.id);
                if (message.id.equals(syncWindowLastMessageId)) {
                    oldestmsgTimeStamp = message.internalDate;
                }
            }
        }
        return oldestmsgTimeStamp;
    }

    @Override
    public Message[] getMessages(SearchParams searchParams, MessageRetrievalListener listener)
            throws MessagingException {
        return new Message[0];
    }

    @Override
    public Message[] getMessages(long start, long end, MessageRetrievalListener listener)
            throws MessagingException {
        return new Message[0];
    }

    @Override
    public Message getMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public String getName() {
        return mId;
    }

    /**
     * Resolves the mailbox only once; if the store has none, mMailbox stays null and the next
     * getMessages call tries again.
     */
    private void initMailbox() {
        if (mMailbox == null) {
            mMailbox = mStore.getMailbox(mId);
        }
    }

    /**
     * Replays history records in order: added messages and label changes mark a message for sync,
     * and a deletion unmarks it and queues it for local deletion, so an add that follows a delete
     * in a later record marks it again. Marked messages not stored locally are downloaded, stored
     * ones get their flags and mailboxes refreshed, and then queued deletions are applied.
     */
    private void applyHistory(List<History> historyList)
            throws IOException, MessagingException {
        Set<GmailMessage> messagesToSync = new HashSet<GmailMessage>();
        List<GmailMessage> deletedMessages = new ArrayList<GmailMessage>();
        List<GmailMessage> updatedMessages = new ArrayList<GmailMessage>();
        for (int i = 0; i < historyList.size(); i++) {
            History history = historyList.get(i);
            if (history.messagesAdded != null) {
                for (int j = 0; j < history.messagesAdded.size(); j++) {
                    messagesToSync.add(history.messagesAdded.get(j).message);
                }
            }
            if (history.messagesDeleted != null) {
                for (int j = 0; j < history.messagesDeleted.size(); j++) {
                    messagesToSync.remove(history.messagesDeleted.get(j).message);
                    deletedMessages.add(history.messagesDeleted.get(j).message);
                }
            }
            if (history.labelsAdded != null) {
                for (int j = 0; j < history.labelsAdded.size(); j++) {
                    messagesToSync.add(history.labelsAdded.get(j).message);
                }
            }
            if (history.labelsRemoved != null) {
                for (int j = 0; j < history.labelsRemoved.size(); j++) {
                    messagesToSync.add(history.labelsRemoved.get(j).message);
                }
            }
        }
        // Label server id to local mailbox id, used to file both downloaded and updated messages.
        Map<String, Long> labelMap =
                Mailbox.getServerIdToLocalIdMap(mStore.getContext(),
                mStore.getAccount().mId);
        if (!messagesToSync.isEmpty()) {
            List<String> threads = new ArrayList<String>();
            for (GmailMessage message: messagesToSync) {
                if (!threads.contains(message.threadId)) {
                    threads.add(message.threadId);
                }
            }
            List<GmailThread> gthreads = mStore.getApi().messageIdsInThreads(threads, true);

            Set<String> messagesReceivedInMeta = new HashSet<String>();
            // The timestamp result is ignored here; the call only gathers the ids of all messages
            // in the affected threads.
            getOldestMessageTimeStampAndCollectMessageIds(gthreads,
                    null, messagesReceivedInMeta, mMailbox);

            // Starts empty, so it only holds local entries for the ids just gathered.
            Map<String, Long> existingMessages = new HashMap<String, Long>();
            EmailSyncUtils.addLocalMessagesWithServerIdToMap(mStore.getContext(), existingMessages,
                    messagesReceivedInMeta, mStore.getAccount().mId, false);

            List<GmailMessage> newMessages = new ArrayList<GmailMessage>();

            for (GmailThread thread: gthreads) {
                if (thread == null || thread.messages == null) continue;
                for (GmailMessage message: thread.messages) {
                    if (!existingMessages.containsKey(message.id)){
                        newMessages.add(message);
                    } else {
                        // Only thread messages named in the history are refreshed; other stored
                        // members of the same thread are left as they are.
                        if (messagesToSync.contains(message)) {
                            updatedMessages.add(message);
                        }
                    }
                }
            }

            if (!newMessages.isEmpty()) {
                // Seeded with zero and the result dropped, since the caller saves the history id
                // taken from the response instead.
                fetchNewMessages(BigInteger.ZERO, newMessages, labelMap);
            }
        }
        // Read and starred states follow the UNREAD and STARRED labels, and mailbox membership is
        // rebuilt from the label map. For example, labels [INBOX, STARRED] with INBOX mapped give
        // read, starred and only the inbox mailbox; null labels give unread, unstarred and no
        // mailbox apart from the archive case.
        for (int i = 0; i < updatedMessages.size(); i++) {
            GmailMessage message = updatedMessages.get(i);
            EmailContent.Message localMessage =
                    EmailContent.Message.restoreMessageWithServerIdAndAccountKey(
                            mStore.getContext(), message.id, mStore.getAccount().mId);
            if (localMessage != null && localMessage.mId != EmailContent.Message.NOT_SAVED) {
                localMessage.mFlagRead = message.labelIds != null
                        && !message.labelIds.contains("UNREAD");
                localMessage.mFlagFavorite = message.labelIds != null
                        && message.labelIds.contains("STARRED");
                localMessage.mMailboxes = new HashSet<Long>();
                if (message.labelIds != null) {
                    for (String label : message.labelIds) {
                        if (labelMap.containsKey(label)) {
                            localMessage.mMailboxes.add(labelMap.get(label));
                        }
                    }
                }
                if (mMailbox.mType == Mailbox.TYPE_ARCHIVE) {
                    // Mailboxes of this type always keep the message, whatever its labels.
                    localMessage.mMailboxes.add(mMailbox.mId);
                }
                localMessage.update(mStore.getContext(), localMessage.toContentValues());
            }
        }

        // Deletions run after updates; a message that is not stored locally is skipped.
        for (int i = 0; i < deletedMessages.size(); i++) {
            GmailMessage message = deletedMessages.get(i);
            EmailContent.Message localMessage =
                    EmailContent.Message.restoreMessageWithServerIdAndAccountKey(
                            mStore.getContext(), message.id, mStore.getAccount().mId);
            if (localMessage != null && localMessage.mId != EmailContent.Message.NOT_SAVED) {
                EmailSyncUtils.deleteMessage(mStore.getContext(), mStore.getAccount().mId, mMailbox.mId,
                        localMessage.mId, true);
            }
        }
    }

    /**
     * Downloads new messages in batches of 20 ids, so 45 messages give requests of 20, 20 and 5.
     * Each returned message is saved as a new local row filed by its labels. The result is the
     * largest of the seed (null counts as zero) and each saved message's history id.
     */
    private BigInteger fetchNewMessages(BigInteger historyId, List<GmailMessage> newMessages,
            Map<String, Long> labelMap)
            throws IOException, MessagingException {
        if (historyId == null) {
            historyId = BigInteger.ZERO;
        }
        final int messagesPerBatch = 20;
        List<String> ids = new ArrayList<String>(messagesPerBatch);
        // The outer loop has no increment; the inner loop advances i, so each id lands in exactly
        // one batch and an empty list makes no request.
        for (int i = 0; i < newMessages.size();) {
            ids.clear();
            for (int j = 0; j < messagesPerBatch && i < newMessages.size(); j++, i++) {
                ids.add(newMessages.get(i).id);
            }
            // The loop walks the returned messages, not the requested ids.
            List<GmailMessage> messages = mStore.getApi().messages(ids, true);

            for (int j = 0; j < messages.size() ; j++) {
                GmailMessage message = messages.get(j);
                EmailContent.Message localMessage = new EmailContent.Message();
                localMessage.mAccountKey = mStore.getAccount().mId;
                localMessage.mMailboxes = new HashSet<Long>();
                if (message.labelIds != null) {
                    for (String label : message.labelIds) {
                        if (labelMap.containsKey(label)) {
                            localMessage.mMailboxes.add(labelMap.get(label));
                        }
                    }
                }
                if (mMailbox.mType == Mailbox.TYPE_ARCHIVE) {
                    // Mailboxes of this type always keep the message, whatever its labels.
                    localMessage.mMailboxes.add(mMailbox.mId);
                }
                if (message.labelIds != null && message.labelIds.contains("DRAFT")) {
                    // A DRAFT label sets a bit in mFlags; the OR keeps any bits already set.
                    localMessage.mFlags |= 0x100000;
                }
                // Mailboxes and flags are set before updateMailContentMessage fills in the rest,
                // and the row is marked fully loaded before its first save.
                message.updateMailContentMessage(mStore, localMessage);
                localMessage.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
                localMessage.save(mStore.getContext());
                // max keeps the highest history id seen, whatever order the batches come back in.
                historyId = historyId.max(message.getHistoryIdNumber());
            }
        }
        return historyId;
    }

    /**
     * Each changed message must have its local row id in existingMessages, which the
     * classification loops guarantee. A row that cannot be restored is skipped and stays in the
     * map. The result is the seed (null counts as zero) raised to each updated message's history
     * id.
     */
    private BigInteger updateMessages(BigInteger historyId, List<GmailMessage> changedMessages,
            Map<String, Long> labelMap, Map<String, Long> existingMessages)
            throws IOException, MessagingException {
        if (historyId == null) {
            historyId = BigInteger.ZERO;
        }
        for (int j = 0; j < changedMessages.size() ; j++) {
            GmailMessage message = changedMessages.get(j);
            EmailContent.Message localMessage =
                    EmailContent.Message.restoreMessageWithId(mStore.getContext(),
                    existingMessages.get(message.id));
            if (localMessage == null) continue;
            localMessage.mAccountKey = mStore.getAccount().mId;
            // Membership is rebuilt from the current labels, so a label removed on the server
            // drops the message from that local mailbox.
            localMessage.mMailboxes = new HashSet<Long>();
            if (message.labelIds != null) {
                for (String label : message.labelIds) {
                    if (labelMap.containsKey(label)) {
                        localMessage.mMailboxes.add(labelMap.get(label));
                    }
                }
            }
            if (mMailbox.mType == Mailbox.TYPE_ARCHIVE) {
                // Mailboxes of this type always keep the message, whatever its labels.
                localMessage.mMailboxes.add(mMailbox.mId);
            }
            message.updateMailContentMessage(mStore, localMessage);
            localMessage.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            localMessage.update(mStore.getContext(), localMessage.toContentValues());
            // Removing the id marks the message as still on the server; the caller's deletion pass
            // depends on this.
            existingMessages.remove(message.id);
            historyId = historyId.max(message.getHistoryIdNumber());
        }
        return historyId;
    }

    /**
     * Extends the window into older mail: it searches this label for messages before the day after
     * the oldest synced timestamp, drops those already filed here, then downloads the new ones and
     * moves the oldest timestamp back. If nothing new is found, it pulls the timestamp back to the
     * oldest local match of the last search.
     */
    private void loadMore() throws MessagingException, IOException {
        long oldestMessageTimeStamp = mMailbox.mOldestSyncedMessageTimestamp;
        // Long.MAX_VALUE is the mailbox value that stops paging further back.
        if (oldestMessageTimeStamp == Long.MAX_VALUE) return; // Nothing more to load.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // The `before` filter excludes messages received on or after the given date, so the
        // query uses the day after the oldest synced timestamp.
        String selectionDate = "before:" + dateformat.format(
                new Date(oldestMessageTimeStamp + 86400000L));
        GmailMessage.MessageListResponse response = null;
        List<GmailMessage> messages = null;
        Map<String, Long> existingMessages = new HashMap<String, Long>();
        Set<String> tempServerMessageIds = new HashSet<String>();
        // Pages are fetched until one still holds messages after filtering or no next page exists;
        // existingMessages and the id set are cleared per page, so only the last page's matches
        // survive the loop.
        do {  // Search query may return 0 results with non-null nextPageToken
            String pageToken = response != null ? response.nextPageToken : null;
            // The search is limited to this label, uses 100 as the page size, and continues from
            // the previous page's token.
            response = mStore.getApi().search(selectionDate, 100, pageToken, mId, false);
            if (response != null && response.messages != null) {
                messages = response.messages;
                tempServerMessageIds.clear();
                for (int i = 0 ; i < messages.size(); i++) {
                    tempServerMessageIds.add(messages.get(i).id);
                }
                existingMessages.clear();
                EmailSyncUtils.addLocalMessagesWithServerIdToMap(mStore.getContext(),
                        existingMessages, tempServerMessageIds, mStore.getAccount().mId, false);
                // Drop the messages that are already stored in this mailbox.
                Iterator<GmailMessage> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    GmailMessage message = iterator.next();
                    // Only messages already filed in this mailbox are dropped; a message stored
                    // locally but filed elsewhere stays in the list.
                    if (existingMessages.containsKey(message.id)) {
                        long msgId = existingMessages.get(message.id);
                        if (EmailContent.Message.getMailboxesForMessage(
                                mStore.getContext(), msgId).contains(mMailbox.mId)) {
                            iterator.remove();
                        }
                    }
                }
            }
        } while (response != null && messages != null && messages.isEmpty()
                && !TextUtils.isEmpty(response.nextPageToken));
        boolean isArchive = false;
        // Reached with messages from the last searched page that are not yet filed in this
        // mailbox.
        if (messages != null && !messages.isEmpty()) {
            List<String> threads = new ArrayList<String>(messages.size());
            for (GmailMessage message : messages) {
                if (!threads.contains(message.threadId)) {
                    threads.add(message.threadId);
                }
            }
            // For mailboxes of this type, existing messages are also refreshed, so the thread
            // request asks for the headers too.
            if (mMailbox.mType == Mailbox.TYPE_ARCHIVE) {
                isArchive = true;
            }
            // Archive mailboxes request threads with false and others with true, the same flag
            // passed to the two thread requests above.
            List<GmailThread> gthreads = mStore.getApi().messageIdsInThreads(threads, !isArchive);

            // The oldest message on the filtered page marks the new window edge.
            String syncWindowLastMessageId = messages.get(messages.size() - 1).id;
            Set<String> messagesReceivedInMeta = new HashSet<String>();
            long minTimeStampForSyncWindow = getOldestMessageTimeStampAndCollectMessageIds(
                    gthreads, syncWindowLastMessageId, messagesReceivedInMeta, mMailbox);

            // existingMessages still holds the last page's matches, and now gains entries for
            // every message found in the threads.
            EmailSyncUtils.addLocalMessagesWithServerIdToMap(mStore.getContext(), existingMessages,
                    messagesReceivedInMeta, mStore.getAccount().mId, false);
            List<GmailMessage> newMessages = new ArrayList<GmailMessage>();
            List<GmailMessage> changedMessages = new ArrayList<GmailMessage>();

            for (GmailThread thread : gthreads) {
                if (thread == null || thread.messages == null) continue;
                for (GmailMessage message : thread.messages) {
                    if (!existingMessages.containsKey(message.id)) {
                        newMessages.add(message);
                    } else {
                        changedMessages.add(message);
                    }
                }
            }

            Map<String, Long> serverMessages = Mailbox.getServerIdToLocalIdMap(
                    mStore.getContext(), mStore.getAccount().mId);
            // Update the oldest synced message timestamp for this mailbox
            mMailbox.updateOldestSyncedMessageTimestamp(mStore.getContext(),
                    minTimeStampForSyncWindow);

            // The returned history id is dropped because paging never changes the stored id.
            fetchNewMessages(null, newMessages, serverMessages);

            // Only archive mailboxes refresh messages that are already stored; other mailboxes
            // leave them untouched.
            if (isArchive) {
                updateMessages(null, changedMessages, serverMessages, existingMessages);
            }
        } else {
            // No new messages for this label: move the oldest synced timestamp back to the
            // oldest of the local messages found by the last search.
            Collection<Long> vals = existingMessages.values();
            // When the last page held only messages already filed here, their oldest local
            // timestamp is used instead.
            if (!vals.isEmpty()) {
                int i = 0;
                // Holds the local ids followed by the account key last, e.g. ids 7 and 9 with
                // account 3 give ["7", "9", "3"].
                String[] whereClauseValues = new String[vals.size() + 1];
                for (long val : vals) {
                    whereClauseValues[i] = String.valueOf(val);
                    i++;
                }
                whereClauseValues[i] = String.valueOf(mMailbox.mAccountKey);
                long minTimestampOnTheAccount =
                        EmailSyncUtils.getOldestMessageTimestampFromLocalIds(mStore.getContext(),
                                whereClauseValues);
                // The timestamp only ever moves back, never forward.
                if (minTimestampOnTheAccount < mMailbox.mOldestSyncedMessageTimestamp) {
                    mMailbox.updateOldestSyncedMessageTimestamp(mStore.getContext(),
                            minTimestampOnTheAccount);
                }
            }
        }
    }

    /**
     * Inserts the mailbox if it was never saved; otherwise writes it only when its hashes differ
     * from those of the last write, and records the new hashes in either case.
     */
    void save(Context context) {
        if (mMailbox.isSaved()) {
            Object[] hash = mMailbox.getHashes();
            if (!Arrays.equals(mHash, hash)) {
                mMailbox.update(context, mMailbox.toContentValues());
                mHash = hash;
            }
        } else {
            mMailbox.save(context);
            mHash = mMailbox.getHashes();
        }
    }
}
