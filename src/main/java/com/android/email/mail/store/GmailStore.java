package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.mail.Store;
import com.android.email.mail.store.gmailapi.GmailApi;
import com.android.email.mail.store.gmailapi.Label;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The GmailStore class exposes a {@link Store} interface to the
 * {@link com.android.email.mail.store.gmailapi.GmailApi}
 */
public class GmailStore extends Store {
    private GmailApi mApi;

    private GmailStore(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mApi = new GmailApi(this);
    }

    /**
     * Get an instance of a {@link GmailStore} for a specified account
     * @param account The account to get an instance for
     * @param context The context to bind to
     * @return A {@link Store} for the specified account
     * @throws MessagingException
     */
    public static Store newInstance(Account account, Context context) throws MessagingException {
        return new GmailStore(context, account);
    }

    /**
     * Convert a {@link Label} id to {@link Mailbox}
     * @param labelId The label id to get the {@link Mailbox} for
     * @return A {@link Mailbox} that is bound to the specified label id
     */
    public Mailbox getMailbox(String labelId) {
        Mailbox mailbox;
        // For the inbox the mailbox is found by type, not by server id, so the existing local
        // inbox is reused whatever its stored server id; may return null when that inbox is
        // absent.
        boolean isInbox = inferMailboxTypeFromLabelId(labelId) == Mailbox.TYPE_INBOX;
        if (isInbox) {
            mailbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX);
            if (mailbox == null) {
                LogUtils.e(Logging.LOG_TAG, "Inbox missing locally");
                return null;
            }
        } else {
            // Any other label id is used directly as the mailbox path.
            mailbox = Mailbox.getMailboxForPath(mContext, mAccount.mId, labelId);
        }
        return mailbox;
    }

    @Override
    public Folder[] updateFolders() throws MessagingException {
        final List<GmailFolder> folders = new ArrayList<GmailFolder>();
        try {
            // Get the list of folders
            List<Label> labels = mApi.labels();
            if (labels == null) {
                throw new MessagingException("Error retrieving folder list");
            }

            // The synthetic all-mail label is appended after the server list, so it goes through
            // the same filtering, typing and saving as real labels and always ends up last in the
            // returned array.
            labels.add(getAllMailLabel());
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                // These labels produce no folder at all, so no Mailbox is created or updated for
                // them even though getLabelDisplayName and the type lookup still know UNREAD.
                if ("CHAT".equals(label.id)
                        || "CATEGORY_PERSONAL".equals(label.id)
                        || "UNREAD".equals(label.id)) {
                    // Don't do anything with 'Category Personal', 'Chats' and 'Unread' labels.
                    continue;
                }
                // A return of 1 means the id matched no known label; only then is the label name
                // consulted, so system label ids always win over a custom label that happens to
                // share a known name.
                int type = inferMailboxTypeFromLabelId(label.id);
                if (type == 1) {
                    // Unknown label ids may still match a known server mailbox name
                    type = inferMailboxTypeFromLabelName(label.name);
                }
                GmailFolder folder = new GmailFolder(label.id, this);
                Mailbox mailbox;
                boolean isInbox = type == Mailbox.TYPE_INBOX;
                if (isInbox) {
                    mailbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX);
                    if (mailbox == null) {
                        LogUtils.e(Logging.LOG_TAG, "Inbox missing locally");
                        // A missing local inbox aborts the whole update with null rather than an
                        // exception, and folders already saved in earlier iterations are left
                        // saved while none are returned or persisted through GmailFolder.
                        return null;
                    }
                } else {
                    mailbox = Mailbox.getMailboxForPath(mContext, mAccount.mId, label.id);
                }
                folder.mMailbox = mailbox;
                // The hash is taken before updateMailbox changes the fields, so for an existing
                // mailbox it reflects the stored state; for a new one it stays null, which marks
                // it for saving below.
                if (mailbox.isSaved()) {
                    folder.mHash = mailbox.getHashes();
                }
                updateMailbox(mailbox, mAccount.mId, label.name, label.id, '/',
                        true /* visible */, type);
                // Save mailboxes that weren't stored yet so they get an id
                if (folder.mHash == null) {
                    // For a new mailbox the hash is taken after updateMailbox, so it matches what
                    // is about to be stored.
                    folder.mHash = mailbox.getHashes();
                    mailbox.save(mContext);
                }
                folders.add(folder);
            }

            // Persist the folders
            for (GmailFolder folder : folders) {
                // Folders are saved only after every label has been processed; an IOException from
                // the API at any point means none of them are saved here.
                folder.save(mContext);
            }
        } catch (IOException e) {
            throw new MessagingException("Unable to get folder list", e);
        }

        return folders.toArray(new Folder[folders.size()]);
    }

    /**
     * Build a synthetic {@link Label} representing the all mail folder.
     *
     * @return a fake {@link Label} to indicate that all mail folder.
     */
    private Label getAllMailLabel() {
        Label allMailLabel = new Label();
        allMailLabel.id = "ALL_MAIL";
        allMailLabel.name = "ALL_MAIL";
        return allMailLabel;
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        return null;
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        return new GmailFolder(name, this);
    }

    /**
     * Update a {@link Mailbox}'s attributes
     * @param mailbox The {@link Mailbox} to update
     * @param accountKey The account key to link
     * @param labelName The label name, used as display name for unknown labels
     * @param serverId The label id to set as server id
     * @param delimiter The delimiter to use
     * @param flagVisible Whether or not the {@link Mailbox} flags are set
     * @param type The type to set
     */
    private void updateMailbox(Mailbox mailbox, long accountKey, String labelName,
                               String serverId, char delimiter, boolean flagVisible, int type) {
        mailbox.mAccountKey = accountKey;
        mailbox.mDelimiter = delimiter;
        // Known system label ids get a localized name from resources; every other label keeps its
        // server name unchanged.
        mailbox.mDisplayName = getLabelDisplayName(serverId, labelName);
        // The flags are only written when flagVisible is true, while mFlagVisible itself is always
        // set to true regardless of the argument.
        if (flagVisible) {
            // Set flags for known folders
            mailbox.mFlags = 24;
        }
        mailbox.mFlagVisible = true;
        mailbox.mServerId = serverId;
        mailbox.mType = type;
    }

    private String getLabelDisplayName(String labelId, String labelName) {
        String labelDisplayName = labelName;
        if ("SPAM".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.spam);
        } else if ("IMPORTANT".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.important);
        } else if ("UNREAD".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.unread);
        } else if ("CATEGORY_FORUMS".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.forums);
        } else if ("CATEGORY_PROMOTIONS".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.promotions);
        } else if ("CATEGORY_SOCIAL".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.social);
        } else if ("CATEGORY_UPDATES".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.updates);
        } else if ("ALL_MAIL".equals(labelId)) {
            labelDisplayName = mContext.getString(R.string.all_mail);
        }
        return labelDisplayName;
    }

    /**
     * Infer the email type that is represented by the specified Gmail label id
     * @param labelId The label id to infer the type from
     * @return The email type that is represented by the specified Gmail label id
     */
    private int inferMailboxTypeFromLabelId(String labelId) {
        // Switching on a null String throws NullPointerException, so labelId must be non-null.
        switch (labelId) {
            case "INBOX":
                return Mailbox.TYPE_INBOX;
            case "STARRED":
                return Mailbox.TYPE_STARRED;
            case "SENT":
                return Mailbox.TYPE_SENT;
            case "DRAFT":
                return Mailbox.TYPE_DRAFTS;
            case "TRASH":
                return Mailbox.TYPE_TRASH;
            case "SPAM":
                return 13;
            case "IMPORTANT":
                return 12;
            case "UNREAD":
                return 10;
            case "ALL_MAIL":
                return 11;
            default:
                return 1;
        }
    }

    /**
     * Lookup table instance for mailbox types by their labels
     */
    private static final HashMap<String, Integer> sServerMailboxNames;

    static {
        sServerMailboxNames = new HashMap<>();
    }

    /**
     * Infer the email type that is represented by the specified Gmail label name
     * @param labelName The label name to infer the type from
     * @return The email type that represented by the specified Gmail label name
     */
    private int inferMailboxTypeFromLabelName(String labelName) {
        // The table is filled lazily because the name comes from a string resource that needs a
        // Context; it is filled at most once per process and then shared by all instances, so a
        // later locale change does not refresh it.
        if (sServerMailboxNames.size() == 0) {
            sServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_snooze),
                    15);
        }
        // Null or empty names skip the lookup and fall through to the unknown type 1.
        if (labelName != null && labelName.length() != 0) {
            Integer typeInt = sServerMailboxNames.get(labelName);
            if (typeInt != null) {
                return typeInt;
            }
        }
        return 1;
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        return false;
    }

    /**
     * Get the context this store is currently bound to
     * @return The context this store is currently bound to
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the URL to this store
     * @return The URL to this store
     */
    public String getUrl() {
        // Builds the URL from the receiving host address; getOrCreateHostAuthRecv may create that
        // record if the account has none.
        return "https://" + mAccount.getOrCreateHostAuthRecv(mContext).mAddress;
    }

    /**
     * Get the {@link GmailApi} bound to this store
     * @return The {@link GmailApi} bound to this store
     */
    public GmailApi getApi() {
        return mApi;
    }
}
