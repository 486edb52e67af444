/*
 * Synchronizes one server mail folder into the local email provider through the store's Office 365
 * API client. getMessages picks one of three paths: loading older mail, an incremental delta sync
 * keyed by the mailbox's stored delta token, or a full sync; search feeds query results into the
 * same machinery. Each path reduces server messages to a list of conversation ids and hands it to
 * handleConversationChanges. That method fetches every message in those conversations, sorts them
 * into new, changed and draft messages, writes them to the provider, and deletes local messages
 * left unmatched. Results are written synchronously, so the message-returning methods hand back an
 * empty array. The local Mailbox must be resolved first, by initMailbox or search, because every
 * sync helper reads mMailbox.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.InsightSyncPreferences;
import com.android.email.mail.store.office365api.Office365ApiException;
import com.android.email.mail.store.office365api.Office365Message;
import com.android.email.mail.store.office365api.Office365Utils;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Office365Folder extends Folder {
    /** The server id of this folder */
    private String mId;
    /**
     * Supplies the API client, context, account and mailbox lookup used by every sync step.
     */
    private Office365Store mStore;
    /**
     * -1 marks a closed folder; open sets the server's total item count, or 0 when the server
     * returns no folder.
     */
    private int mMessageCount = -1;
    /**
     * Snapshot of the mailbox hashes from the last save, compared in save to skip provider writes
     * when nothing changed.
     */
    public Object[] mHash;
    /**
     * Local mailbox record for this folder, filled lazily by initMailbox or directly by search.
     * Every sync helper reads its id, type, sync key and timestamps.
     */
    public Mailbox mMailbox;

    public Office365Folder(String id, Office365Store store) {
        mId = id;
        mStore = store;
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        try {
            // Only the count is refreshed; an IOException is wrapped as an IOERROR
            // MessagingException so callers see one exception type.
            com.android.email.mail.store.office365api.Folder folder = mStore.getApi().folderMessageCount(mId);
            if (folder != null) {
                mMessageCount = folder.TotalItemCount;
            } else {
                mMessageCount = 0;
            }
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error opening folder",
                    e);
        }
    }

    @Override
    public void close(boolean expunge) {
        // Resets to the closed marker, so getMessageCount and getThreadCount report -1 until the
        // next open.
        mMessageCount = -1;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return mMessageCount;
    }

    @Override
    public int getThreadCount() throws MessagingException {
        // Conversations are not counted separately, so the thread count equals the message count.
        return mMessageCount;
    }

    private void initMailbox() {
        // Keeps a mailbox already supplied by search instead of replacing it with the lookup by
        // server id.
        if (mMailbox == null) {
            mMailbox = mStore.getMailbox(mId);
        }
    }

    /**
     * Runs a server-side query and syncs every conversation it touches into the given mailbox,
     * returning the number of distinct conversations rather than messages. A null query or mailbox
     * returns 0 without any request. For example, five hits in conversations A, A, B, blank and C
     * yield 3.
     */
    public int search(Mailbox mailbox, String queryString) throws IOException, MessagingException {
        if (queryString == null || mailbox == null) {
            return 0;
        }

        // Set before any helper runs because the save and update steps read its type, and a search
        // mailbox also files each message under its own id.
        mMailbox = mailbox;
        List<Office365Message> messages = mStore.getApi().searchMessages(queryString);

        if (messages == null || messages.isEmpty()) {
            Log.d("Office365Folder", "[" + mailbox.mDisplayName + "] Found 0 messages");
            return 0;
        }

        Log.d("Office365Folder", "[" + mailbox.mDisplayName + "] Found " + messages.size() + " messages");
        // The contains check keeps the first occurrence of each conversation id, in order;
        // messages with no conversation id are left out.
        List<String> threads = new ArrayList<String>();
        for (Office365Message message : messages) {
            if (!TextUtils.isEmpty(message.ConversationId) && !threads.contains(message.ConversationId)) {
                threads.add(message.ConversationId);
            }
        }

        // With a fresh empty map, only local messages found for these conversations are considered
        // for update or deletion. No fail-fast id is given, and the oldest synced timestamp is not
        // stored.
        handleConversationChanges(threads, new HashMap<String, Long>(), null, false);

        return threads.size();
    }

    /**
     * Pages back from the oldest synced timestamp to fetch older mail, then syncs the
     * conversations found and moves the stored oldest timestamp to the last fetched message.
     */
    private void loadMore() throws IOException, MessagingException {
        // Load up to the oldest already synced message
        long time = mMailbox.mOldestSyncedMessageTimestamp;
        Log.d("Office365Folder", "Load more requested with time: " + time);
        // Either value ends the call with no request and no local change.
        if (time == Long.MAX_VALUE || time == 0) {
            return;
        }

        List<Office365Message> messages = new ArrayList<Office365Message>();

        String skip = null;
        Office365Message.MessagesResponse response;
        do {
            // The first request is keyed by the timestamp; each later page follows the $skiptoken
            // taken from the previous nextLink. A null response ends paging with whatever pages
            // were already gathered.
            response = skip != null ? mStore.getApi().continueSyncMessages(mId, skip)
                    : mStore.getApi().loadMore(mId, time);

            if (response != null) {
                if (response.value != null && !response.value.isEmpty()) {
                    messages.addAll(response.value);
                }

                if (!TextUtils.isEmpty(response.nextLink)) {
                    skip = Office365Utils.getQueryValueFromUrl(response.nextLink, "$skiptoken");
                } else {
                    skip = null;
                }
            }
        } while (response != null && skip != null);

        if (messages.isEmpty()) {
            return;
        }

        // The last message gathered is the fail-fast point. If its conversation fetch returns it
        // with a received date, that date becomes the new oldest synced timestamp, because the
        // last argument below is true.
        String failFastMessageId = messages.get(messages.size() - 1).Id;

        List<String> threads = new ArrayList<String>();
        for (Office365Message message : messages) {
            if (!TextUtils.isEmpty(message.ConversationId) && !threads.contains(message.ConversationId)) {
                threads.add(message.ConversationId);
            }
        }

        handleConversationChanges(threads, new HashMap<String, Long>(), failFastMessageId, true);
    }

    /**
     * Tries to apply an incremental sync.
     * @return Whether we succeeded.
     */
    private boolean tryIncrementalSync(String syncKey) throws IOException, MessagingException {
        // All pages are gathered before any local change is made. A null response on any page
        // abandons the whole attempt and returns false, and getMessages then falls back to a full
        // sync.
        List<Office365Message> messages = new ArrayList<Office365Message>();

        Office365Message.MessagesResponse response;
        String skipToken = null;
        do {
            // The first call passes the stored delta token with no skip token; later calls follow
            // the skip token instead.
            response = syncMessages(syncKey, skipToken);

            if (response != null) {
                if (response.value != null && !response.value.isEmpty()) {
                    messages.addAll(response.value);
                }

                if (!TextUtils.isEmpty(response.nextLink)) {
                    skipToken = Office365Utils.getQueryValueFromUrl(response.nextLink, "$skiptoken");
                } else {
                    skipToken = null;
                }

                // If we get a deltaToken show we save that moving ahead, otherwise keep the skipToken
                if (!TextUtils.isEmpty(response.deltaLink)) {
                    // The delta token is taken from whichever page carries one, so the value saved
                    // at the end is the newest token seen.
                    syncKey = Office365Utils.getQueryValueFromUrl(response.deltaLink, "$deltatoken");
                }
            }
        } while (response!= null && skipToken != null);

        // A null response means the sync history expired; anything else is a complete payload.
        if (response != null) {
            Set<String> updateThreadIds = new HashSet<String>();
            Set<String> deletedMessageIds = new HashSet<String>();

            for (Office365Message message : messages) {
                if (TextUtils.equals("deleted", message.reason)) {
                    // A deleted entry is resolved through getDeletedMessageId and then mapped back
                    // to a local conversation below.
                    deletedMessageIds.add(message.getDeletedMessageId());
                } else if (TextUtils.isEmpty(message.ConversationId)) {
                    // No conversation ID? That's a problem, treat the message as standalone
                    deletedMessageIds.add(message.Id);
                } else {
                    updateThreadIds.add(message.ConversationId);
                }
            }

            if (!deletedMessageIds.isEmpty()) {
                // Deleted ids become the conversation ids of the matching local messages, so those
                // conversations are refetched. Any message now missing from them is deleted by
                // handleConversationChanges.
                updateThreadIds.addAll(EmailSyncUtils.getConversationIdsFromLocalMessageIds(mStore.getContext(),
                        new ArrayList<String>(deletedMessageIds), mStore.getAccount().mId));
            }

            Map<String, Long> serverIdToLocalId = new HashMap<String, Long>();

            handleConversationChanges(new ArrayList<String>(updateThreadIds), serverIdToLocalId, null, false);
            // The sync key is stored only after the changes are applied, so an exception part way
            // leaves the previous token for the next attempt.
            mMailbox.updateLastFullSyncTime(mStore.getContext(), System.currentTimeMillis());
            mMailbox.updateSyncKey(mStore.getContext(), syncKey);
            return true;
        }

        // Failed if we reached here.
        return false;
    }

    /**
     * Given a list of messages, will batch retrieve the full message (body and headers) and
     * create or update local messages. Existing messages are updated instead only if
     * {@param updateExisting} is true.
     *
     * Any messages removed from {@param serverIdToLocalId} are known to match the input data and
     * any remaining IDs in that hash are known to be orphaned and can be deleted at the end of the
     * parent sync operation.
     */
    private void fetchFullMessages(List<Office365Message> messages, Map<String, Long> serverIdToLocalId,
                Map<String, Long> folderIdToMailboxId, boolean updateExisting) throws IOException, MessagingException {

        // Event messages are pulled out of the caller's list in place, so after this call the
        // passed list holds only non-event messages.
        List<Office365Message> eventMessages = new ArrayList<Office365Message>();
        Iterator<Office365Message> it = messages.iterator();
        while (it.hasNext()) {
            Office365Message m = it.next();
            if (m.isEventMessage()) {
                eventMessages.add(m);
                it.remove();
            }
        }

        int total = messages.size();
        // Full messages are requested 20 at a time, and the min clamp makes the last slice short.
        // For example, 45 messages give slices 0–20, 20–40 and 40–45.
        int batches = Office365Utils.iterations(total, 20);
        for (int i = 0; i < batches; i++) {
            int start = i * 20;
            int end = Math.min(start + 20, total);
            List<Office365Message> slice = messages.subList(start, end);

            List<Office365Message> full = mStore.getApi().getFullMessages(slice);
            saveFullMessages(full, serverIdToLocalId, folderIdToMailboxId, updateExisting);
        }

        total = eventMessages.size();
        batches = Office365Utils.iterations(total, 20);
        for (int i = 0; i < batches; i++) {
            int start = i * 20;
            int end = Math.min(start + 20, total);
            List<Office365Message> slice = eventMessages.subList(start, end);

            // Keyed by message id so event details from the second request can be attached to the
            // matching full message; a repeated id keeps only the last copy.
            Map<String, Office365Message> full = new HashMap<String, Office365Message>();
            List<Office365Message> data = mStore.getApi().getFullMessages(slice);
            for (Office365Message message : data) {
                if (message != null) {
                    full.put(message.Id, message);
                }
            }

            // The event request returns separate objects. Only Event is copied onto the full
            // message with the same id, and entries with no full match are dropped.
            data = mStore.getApi().getMessageEvents(slice);
            for (Office365Message message : data) {
                if (message != null) {
                    Office365Message match = full.get(message.Id);
                    if (match != null) {
                        match.Event = message.Event;
                    }
                }
            }

            saveFullMessages(full.values(), serverIdToLocalId, folderIdToMailboxId, updateExisting);
        }
    }

    /**
     * With updateExisting, this reloads the local row found through serverIdToLocalId and skips
     * ids with no row. Otherwise it always inserts a new row.
     */
    private void saveFullMessages(Collection<Office365Message> messages, Map<String, Long> serverIdToLocalId,
                                Map<String, Long> folderIdToMailboxId, boolean updateExisting)
            throws IOException, MessagingException {
        for (Office365Message msg : messages) {
            if (msg == null) {
                continue;
            }

            EmailContent.Message message = null;
            if (updateExisting) {
                Long id = serverIdToLocalId.get(msg.Id);
                if (id != null) {
                    message = EmailContent.Message.restoreMessageWithId(mStore.getContext(), id);
                }
            } else {
                message = new EmailContent.Message();
            }

            if (message == null) {
                continue;
            }

            message.mAccountKey = mStore.getAccount().mId;
            // The mailbox set is rebuilt each time, so the message ends up filed only under its
            // current server parent folder, plus this mailbox when it is a search mailbox.
            message.mMailboxes = new HashSet<Long>();
            if (folderIdToMailboxId.containsKey(msg.ParentFolderId)) {
                message.mMailboxes.add(folderIdToMailboxId.get(msg.ParentFolderId));
            } else {
                Log.w("Office365Folder", "Could not find mailbox for " + msg.ParentFolderId);
            }

            if (mMailbox.mType == Mailbox.TYPE_SEARCH) {
                // Also file the message under this combined mailbox
                message.mMailboxes.add(mMailbox.mId);
            }

            if (msg.IsDraft != null && msg.IsDraft) {
                // Office 365 thinks this message is a draft
                message.mFlags |= 0x100000;
            }

            // After the server content is copied in, the row is marked fully loaded before it is
            // written.
            msg.updateMessageContent(mStore.getContext(), message);
            message.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            if (updateExisting) {
                message.update(mStore.getContext(), message.toContentValues());

                // Remove the message from our id hash since it has been updated
                serverIdToLocalId.remove(msg.Id);
            } else {
                message.save(mStore.getContext());
            }
        }
    }

    /**
     * Follows the same steps as the update path of saveFullMessages, but uses the message objects
     * already returned for the conversation, with no further request and no draft flag.
     */
    private void updateMessages(List<Office365Message> messages, Map<String, Long> serverIdToLocalId,
                                Map<String, Long> folderIdToMailboxId)
            throws IOException, MessagingException {
        for (int i = 0; i < messages.size(); i++) {
            Office365Message msg = messages.get(i);

            // We should be tracking all messages coming in, but to be safe, continue
            Long id = serverIdToLocalId.get(msg.Id);
            if (id == null) {
                continue;
            }

            // A row can vanish between building the map and this reload. Such messages are skipped
            // and their ids stay in the map.
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mStore.getContext(),
                    id);

            if (message == null) {
                continue;
            }

            message.mAccountKey = mStore.getAccount().mId;
            message.mMailboxes = new HashSet<Long>();
            if (folderIdToMailboxId.containsKey(msg.ParentFolderId)) {
                message.mMailboxes.add(folderIdToMailboxId.get(msg.ParentFolderId));
            } else {
                Log.w("Office365Folder", "Could not find mailbox for " + msg.ParentFolderId);
            }

            if (mMailbox.mType == Mailbox.TYPE_SEARCH) {
                // Also file the message under this combined mailbox
                message.mMailboxes.add(mMailbox.mId);
            }

            msg.updateMessageContent(mStore.getContext(), message);
            message.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            message.update(mStore.getContext(), message.toContentValues());

            // Remove the message from our id hash since it has been updated
            serverIdToLocalId.remove(msg.Id);
        }
    }
    
    /**
     * Fetches every message of the given conversations, paging each conversation separately. Each
     * round requests the next page only for conversations whose previous response carried a
     * nextLink.
     */
    private List<Office365Message> getMessagesOnThreads(List<String> threads) throws MessagingException {
        Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] Have " + threads.size() + " conversations");
        List<Office365Message> result = new ArrayList<Office365Message>();

        int iteration = 0;

        // We batch request adding pagination support.
        while (true) {
            Log.d("Office365Folder", "Making request with " + threads.size() + " and iteration " + iteration);

            // Conversations that still have more pages to fetch
            List<String> nextIds = new ArrayList<String>();

            int total = threads.size();
            int batches = Office365Utils.iterations(total, 20);
            for (int i = 0; i < batches; i++) {
                int start = i * 20;
                int end = Math.min(start + 20, total);

                List<String> slice = threads.subList(start,end);
                // The page offset grows by 50 per round: no offset on round 0, "50" on round 1,
                // "100" on round 2.
                List<Office365Message.MessagesResponse> messages =
                        mStore.getApi().getMessagesInThread(slice, iteration == 0 ? null : String.valueOf(iteration
                                * 50));

                if (!messages.isEmpty()) {
                    for (Office365Message.MessagesResponse response : messages) {
                        if (response != null) {
                            if (response.value != null) {
                                result.addAll(response.value);
                            }
                            if (!TextUtils.isEmpty(response.nextLink)) {
                                // A conversation is requeued by the id of its first returned
                                // message, so a response with a nextLink but no messages ends
                                // paging for that conversation.
                                if (response.value != null && !response.value.isEmpty()) {
                                    Office365Message message = response.value.get(0);

                                    if (message != null && !TextUtils.isEmpty(message.ConversationId)) {
                                        nextIds.add(message.ConversationId);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The next round skips the pages already fetched
            iteration++;

            // Ends once no conversation reported another page.
            if (nextIds.isEmpty()) {
                break;
            } else {
                // Update threads for next round
                threads = nextIds;
            }
        }

        return result;
    }
    
    @Override
    public Message[] getMessages(boolean forceSync) throws MessagingException {
        initMailbox();

        // Without a local mailbox there is no sync key or timestamp to work from, so the call
        // fails instead of syncing.
        if (mMailbox == null) {
            throw new MessagingException("Local mailbox missing for " + mId);
        }

        if (forceSync) {
            try {
                loadMore();
            } catch (IOException e) {
                throw new MessagingException(MessagingException.IOERROR, "Failed to fetch more", e);
            }
            return Message.EMPTY_ARRAY;
        }

        String syncKey = mMailbox.mSyncKey;

        // Force a full sync every three days
        long timeSinceFullSync = System.currentTimeMillis() - mMailbox.mLastFullSyncTime;
        // Sanity check on negative time since last full sync
        if (timeSinceFullSync >= 259200000L || timeSinceFullSync < 0) {
            syncKey = null;
        }
        if (!TextUtils.isEmpty(syncKey)) {
            try {
                if (tryIncrementalSync(syncKey)) {
                    return Message.EMPTY_ARRAY;
                }
            } catch (IOException e) {
                throw new MessagingException("Error applying history", e);
            }
        }

        Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] Full sync");

        String skipToken = null;
        InsightSyncPreferences.clearLastSyncTimePref(mStore.getContext(), mStore.getAccount());
        Office365Message.MessagesResponse response;
        // The full sync starts without a delta token. The token saved at the end is only one the
        // server returned during this run, or null if none came.
        syncKey = null;
        List<Office365Message> messages = new ArrayList<Office365Message>();

        // Only a first response without a next link is followed by a delta round
        boolean canDelta = true;

        // If the first response has a nextLink, pages are followed until one lacks it. If the
        // first has none, one more request is made with the delta token it returned (or null), and
        // that response ends the loop unless it carries a nextLink.
        do {
            response = syncMessages(syncKey, skipToken);

            // Sync history expired
            if (response == null) {
                Log.w("Office365Folder", "[" + mMailbox.mDisplayName + "] Response null");
                // Ends the loop with the pages gathered so far. If none were gathered, the method
                // returns before storing any sync key.
                break;
            }

            if (response.value != null && !response.value.isEmpty()) {
                messages.addAll(response.value);
            }

            // If we get a deltaToken show we save that moving ahead, otherwise keep the skipToken
            if (!TextUtils.isEmpty(response.deltaLink)) {
                syncKey = Office365Utils.getQueryValueFromUrl(response.deltaLink, "$deltatoken");
            }

            if (!TextUtils.isEmpty(response.nextLink)) {
                skipToken = Office365Utils.getQueryValueFromUrl(response.nextLink, "$skiptoken");
            } else if (canDelta) {
                skipToken = null;
            } else {
                skipToken = null;
                break;
            }
            canDelta = false;
        } while (true);

        Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] Done with initial round; $deltaToken=" + syncKey + " $skipToken=" + skipToken);
        Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] Have " + messages.size() + " messages");

        if (messages.isEmpty()) {
            return Message.EMPTY_ARRAY;
        }

        List<String> threads = new ArrayList<String>();
        for (Office365Message message : messages) {
            if (!TextUtils.isEmpty(message.ConversationId) && !threads.contains(message.ConversationId)) {
                threads.add(message.ConversationId);
            }
        }

        // The last collected message becomes the fail-fast point; its received date is stored
        // below as the oldest synced timestamp.
        String failFastMessageId = messages.get(messages.size() - 1).Id;

        long oldestMessageTime;
        try {
            // Entries in this mailbox map that no synced message matches are deleted at the end of
            // handleConversationChanges.
            oldestMessageTime = handleConversationChanges(threads,
                    Utilities.getServerIdToLocalIdMapForMailbox(mStore.getContext(), mMailbox.mId), failFastMessageId, false);
        } catch (IOException e) {
            throw new MessagingException("Error performing initial sync", e);
        }
        // All three values are written only after the conversation sync succeeded, so an exception
        // above leaves the previous ones in place.
        mMailbox.updateOldestSyncedMessageTimestamp(mStore.getContext(), oldestMessageTime);
        mMailbox.updateLastFullSyncTime(mStore.getContext(), System.currentTimeMillis());
        mMailbox.updateSyncKey(mStore.getContext(), syncKey);

        // We synchronously update messages, so push back
        return Message.EMPTY_ARRAY;
    }

    /**
     * The second parameter is a skip token: when present the next page is followed, otherwise a
     * sync starts from syncKey. HTTP 404 and 410 return null, which every caller reads as expired
     * history; other API and IO failures become MessagingException.
     */
    private Office365Message.MessagesResponse syncMessages(String syncKey, String iterations) throws MessagingException {
        try {
            if (iterations != null) {
                // Follow next link
                return mStore.getApi().continueSyncMessages(mId, iterations);
            } else {
                return mStore.getApi().syncMessages(mId, syncKey);
            }
        } catch (Office365ApiException e) {
            if (e.getResponseCode() == 404 || e.getResponseCode() == 410) {
                Log.w("Office365Folder", "Sync history expired");
                return null;
            }
            throw new MessagingException("Error getting incremental sync data");
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error getting incremental sync data", e);
        }
    }

    @Override
    public String getName() {
        return mId;
    }

    /**
     * Inserts the mailbox on first save and records its hashes. Later saves write only when the
     * hashes differ from the recorded ones. mMailbox must be set before this is called.
     */
    void save(Context context) {
        Mailbox mailbox = mMailbox;
        if (!mailbox.isSaved()) {
            mailbox.save(context);
            mHash = mailbox.getHashes();
        } else {
            Object[] hashes = mailbox.getHashes();
            if(!Arrays.equals(mHash, hashes)) {
                mailbox.update(context, mailbox.toContentValues());
                mHash = hashes;
            }
        }
    }

    /**
     * Adds the id of every non-null message to messageIdsToUpdate. It returns the fail-fast
     * message's received time, or the mailbox's current oldest timestamp when that message is
     * absent or undated. For example, a match received at time T returns T.
     */
    private static long getOldestMessageTimeStampAndCollectMessageIds(
            List<Office365Message> messages, String failFastMessageId, Set<String> messageIdsToUpdate,
            Mailbox mailbox) {
        long timeAdded = mailbox.mOldestSyncedMessageTimestamp;

        for (Office365Message msg : messages) {
            if (msg == null) {
                continue;
            }

            messageIdsToUpdate.add(msg.Id);
            if (msg.Id.equals(failFastMessageId) && msg.ReceivedDateTime != null) {
                timeAdded = msg.ReceivedDateTime.getTime();
            }
        }

        return timeAdded;
    }

    /**
     * Executed on each response of sync data where we handle all the diffs between the
     * local mailbox and remote mailbox. Also sets up Fail-fast "sync
     * point" for optimizing future sync operations.
     *
     * @param threads newIds/threads (conversations) to update
     * @param failFastMessageId to a sync point when partial operation succeeds
     * @param updateOldestTimestamp whether to store the oldest synced message timestamp here
     * @throws java.io.IOException, MessagingException
     */
    private long handleConversationChanges(List<String> threads, Map<String, Long> serverIdToLocalId,
                String failFastMessageId, boolean updateOldestTimestamp)
            throws IOException, MessagingException {
        // An empty list changes nothing and reports the stored oldest timestamp.
        if (threads.isEmpty()) {
            return mMailbox.mOldestSyncedMessageTimestamp;
        }

        // Fetch every message of the conversations
        List<Office365Message> messages = getMessagesOnThreads(threads);
        Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] Have " + messages.size() + " messages on " +
                "threads");

        Map<String, Long> folderIdToMailboxId = Mailbox.getServerIdToLocalIdMap(
                mStore.getContext(), mStore.getAccount().mId);

        if (folderIdToMailboxId.isEmpty()) {
            // We can't do anything as we don't know any other folders
            return mMailbox.mOldestSyncedMessageTimestamp;
        }

        // Timestamp of the fail-fast message, or the current oldest synced timestamp
        long timeAdded = getOldestMessageTimeStampAndCollectMessageIds(messages, failFastMessageId, new HashSet<String>(),
                mMailbox);

        // Find local messages of the conversations to sync; whatever is left in the map after
        // syncing no longer exists remotely
        EmailSyncUtils.addLocalMessagesWithServerIdToMap(mStore.getContext(), serverIdToLocalId,
                threads, mStore.getAccount().mId, true);

        // Each returned message goes to one list: unknown ids are added, known drafts are fully
        // refetched and updated, and other known ids are updated from the data already fetched.
        List<Office365Message> adds = new ArrayList<Office365Message>();
        List<Office365Message> updates = new ArrayList<Office365Message>();
        List<Office365Message> drafts = new ArrayList<Office365Message>();
        for (int i = 0; i < messages.size(); i++) {
            Office365Message message = messages.get(i);

            if (serverIdToLocalId.containsKey(message.Id)) {
                // Update if not draft
                if (message.IsDraft != null && message.IsDraft) {
                    drafts.add(message);
                } else {
                    updates.add(message);
                }
            } else {
                // New
                adds.add(message);
            }
        }

        // Only loadMore asks for the store here; getMessages stores the returned value itself
        // after the call.
        if (updateOldestTimestamp) {
            mMailbox.updateOldestSyncedMessageTimestamp(mStore.getContext(), timeAdded);
        }

        // Sync added things down
        if (!adds.isEmpty()) {
            Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] fetch " + adds.size() + " new messages");
            // New messages are inserted; their ids were not in the map, so nothing is removed from
            // it.
            fetchFullMessages(adds, serverIdToLocalId, folderIdToMailboxId, false);
        }

        // Sync updated things down
        if (!updates.isEmpty()) {
            Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] update " + updates.size() + " existing messages");
            updateMessages(updates, serverIdToLocalId, folderIdToMailboxId);
        }

        // Handle draft that aren't direct updates
        if (!drafts.isEmpty()) {
            Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] fetch " + drafts.size() + " drafts");
            // Drafts are refetched in full and update their existing rows, removing each updated
            // id from the map.
            fetchFullMessages(drafts, serverIdToLocalId, folderIdToMailboxId, true);
        }

        // Delete removed things
        for (long id : serverIdToLocalId.values()) {
            // No longer exists upstream, delete local
            Log.d("Office365Folder", "[" + mMailbox.mDisplayName + "] delete message " + id);
            // Runs after every other step, because each update removes its id from the map. The
            // remaining entries are local messages that the server did not return.
            EmailSyncUtils.deleteMessage(mStore.getContext(), mStore.getAccount().mId,
                    mMailbox.mId, id, true);
        }

        return timeAdded;
    }

    /**
     * Single-message lookup is not served by this folder; null is returned.
     */
    @Override
    public Message getMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public Message[] getMessages(long start, long end, MessageRetrievalListener listener)
            throws MessagingException {
        return Message.EMPTY_ARRAY;
    }

    @Override
    public Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException {
        return Message.EMPTY_ARRAY;
    }

    /**
     * Fetching, flag changes and appends do nothing for this folder.
     */
    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
    }

    @Override
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
    }

    @Override
    public void appendMessage(Context context, Message message, boolean resend) throws MessagingException {
    }

    @Override
    public Message[] expunge() throws MessagingException {
        return Message.EMPTY_ARRAY;
    }

    @Override
    public boolean create(FolderType type) throws MessagingException {
        return false;
    }

    @Override
    public boolean exists() throws MessagingException {
        // Reports false regardless of the server folder's state.
        return false;
    }

    @Override
    public Flag[] getPermanentFlags() throws MessagingException {
        return new Flag[0];
    }

    @Override
    public Message createMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public OpenMode getMode() throws MessagingException {
        return null;
    }
}
