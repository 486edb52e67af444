/*
 * Syncs the account's folder list from the Office 365 API into local Mailbox rows, and hands out
 * folder objects and the API client built around this store. updateFolders calls getFolders, which
 * pages through mApi.folders using the $skip value of each nextLink, then gives every folder a
 * slash-joined path of parent display names. That path must be set before getMailboxType runs,
 * because it looks names up by it. Each folder is then typed, bound to a mailbox, filled in by
 * updateMailbox, and saved once the whole list is built. A static name-to-type map is filled
 * lazily and shared by all instances.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.R;
import com.android.email.mail.Store;
import com.android.email.mail.store.office365api.Office365Api;
import com.android.email.mail.store.office365api.Office365Utils;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation use the mail api of office 365.
 */
public class Office365Store extends Store {

    /**
     * Maps a server folder name to a mailbox type. It is static, so all stores share it, and it is
     * filled on the first getMailboxType call.
     */
    private static final HashMap<String, Integer> sServerMailboxNames =
            new HashMap<String, Integer>();

    /**
     * The api.
     */
    private Office365Api mApi;

    /**
     * Factory used in place of the private constructor; it always builds a new store.
     */
    public static Store newInstance(Account account, Context context)
            throws MessagingException {
        return new Office365Store(context, account);
    }

    private Office365Store(Context context, Account account) {
        mContext = context;
        mAccount = account;
        // The API client gets this store, so it can reach the context, URL and account through the
        // getters below.
        mApi = new Office365Api(this);
    }

    /**
     * Get the mailbox for a given path
     * @param path The mail box path.
     * @return The mailbox
     */
    public Mailbox getMailbox(String path) {
        // Looks the mailbox up for this account by path; updateFolders passes the server folder id
        // here.
        return Mailbox.getMailboxForPath(mContext, mAccount.mId, path);
    }

    @Override
    public Office365Folder getFolder(String serverId) throws MessagingException{
        // Builds a new Office365Folder on every call, with no caching.
        return new Office365Folder(serverId, this);
    }


    @Override
    public Folder[] updateFolders() throws MessagingException {
        Log.d("Office365Store", "Updating folders for " + mAccount.getEmailAddress());
        List<Office365Folder> folderList = new ArrayList<>();
        try {
            List<com.android.email.mail.store.office365api.Folder> result = getFolders();
            // An empty list is an error, not an empty result; this MessagingException is not
            // caught below and reaches the caller unwrapped.
            if (result.isEmpty()) {
                throw new MessagingException("Error retrieving folder list");
            }

            for (int i = 0; i < result.size(); i++) {
                com.android.email.mail.store.office365api.Folder folder = result.get(i);
                int androidFolderType = getMailboxType(folder.WellKnownName,
                        folder.DisplayName, folder.HierarchicalName);
                // The folder object is keyed by the server id, which later becomes the mailbox
                // server id in updateMailbox.
                Office365Folder office365Folder = getFolder(folder.Id);
                Mailbox mailbox;
                if (androidFolderType == Mailbox.TYPE_INBOX) {
                    // Reuse the existing local inbox.
                    mailbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId,
                            Mailbox.TYPE_INBOX);
                    if (mailbox == null) {
                        // This is very unexpected - we should always have an inbox!
                        LogUtils.e(Logging.LOG_TAG, "Inbox missing locally");
                        // Returns null from the whole method, so the loop that saves the collected
                        // folders is never reached.
                        return null;
                    }
                } else if (androidFolderType == Mailbox.TYPE_OUTBOX) {
                    // Similarly, for Outbox, if one is already saved, make sure to use it.
                    mailbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId,
                            Mailbox.TYPE_OUTBOX);
                    if (mailbox == null) {
                        // This is very unexpected - we should always have an outbox!
                        LogUtils.e(Logging.LOG_TAG, "Outbox missing locally");
                        return null;
                    }
                } else {
                    mailbox = getMailbox(folder.Id);
                }

                office365Folder.mMailbox = mailbox;
                // For an already saved mailbox, the hash is read before updateMailbox changes its
                // fields.
                if (mailbox.isSaved()) {
                    office365Folder.mHash = mailbox.getHashes();
                }

                updateMailbox(mailbox, mAccount.mId, folder, '/', true,
                        androidFolderType);

                // For a mailbox without a hash, the hash is taken after updateMailbox, and the
                // mailbox is saved here so it exists before the folder list is saved.
                if (office365Folder.mHash == null) {
                    office365Folder.mHash = mailbox.getHashes();
                    mailbox.save(mContext);
                }
                folderList.add(office365Folder);
            }
            // Save the folder list with the hash values
            for (Office365Folder office365Folder : folderList) {
                office365Folder.save(mContext);
            }
        } catch (IOException ioe) {
            // Network failures from paging are wrapped, so callers only see MessagingException.
            throw new MessagingException("Unable to get folder list", ioe);
        }

        Folder[] folderArray = new Folder[folderList.size()];
        return folderList.toArray(folderArray);
    }


    /**
     * Collects every page before naming any folder, so a parent that arrives on a later page still
     * resolves into the path. A null page throws MessagingException; a page with a null or empty
     * value list adds nothing but keeps paging.
     */
    List<com.android.email.mail.store.office365api.Folder> getFolders()
            throws IOException, MessagingException {
        List<com.android.email.mail.store.office365api.Folder> allFolders = new ArrayList<>();
        Map<String, com.android.email.mail.store.office365api.Folder> folderMap = new HashMap<>();

        String nextPage = null;
        while (true) {
            com.android.email.mail.store.office365api.Folder.FolderList folderList =
                    mApi.folders(nextPage);
            if (folderList == null) {
                throw new MessagingException("Error getting folders");
            }

            if (folderList.value != null && !folderList.value.isEmpty()) {
                for (com.android.email.mail.store.office365api.Folder folder : folderList.value) {
                    folderMap.put(folder.Id, folder);
                    allFolders.add(folder);
                }
            }

            // Paging ends when the response has no nextLink. Otherwise only the $skip query value
            // is passed on as the next page token.
            if (TextUtils.isEmpty(folderList.nextLink)) {
                break;
            }

            // Get the token for the next link.
            nextPage = Office365Utils.getQueryValueFromUrl(folderList.nextLink, "$skip");
        }

        // Create the hierarchical name
        for (com.android.email.mail.store.office365api.Folder folder : allFolders) {
            // Names are built from the map of all fetched folders; for example, Archive, whose
            // parent is Inbox, gets the name Inbox/Archive.
            folder.HierarchicalName = getHierarchicalName(folder.Id, folderMap);
        }
        return allFolders;
    }

    private String getHierarchicalName(String id,
            Map<String, com.android.email.mail.store.office365api.Folder> folders) {
        // The hierarchical name is built from the parent names, for example: Inbox/Archive.
        // Walk up the parent ids as long as the parent is a known folder.
        List<String> paths = new LinkedList<>();
        // The walk stops at the first parent id that is not among the fetched folders, so the path
        // holds only fetched folders.
        while (folders.containsKey(id)) {
            com.android.email.mail.store.office365api.Folder folder = folders.get(id);
            String displayName = folder.DisplayName;
            // Inserting at the front keeps the outermost parent first in the joined path.
            paths.add(0, displayName);
            id = folder.ParentFolderId;
        }

        return TextUtils.join("/", paths);
    }


    /**
     * Overwrites the mailbox fields from the server folder. With selectable false and a type other
     * than outbox, mFlags is left unchanged.
     */
    private void updateMailbox(Mailbox mailbox, long accountId,
            com.android.email.mail.store.office365api.Folder folder,
            char delimiter, boolean selectable, int type) {
        mailbox.mAccountKey = accountId;
        mailbox.mDelimiter = delimiter;
        mailbox.mDisplayName = folder.DisplayName;

        // An outbox holds mail but is not flagged to accept moved mail; every other selectable
        // folder gets both flags.
        if (type == Mailbox.TYPE_OUTBOX) {
            mailbox.mFlags = Mailbox.FLAG_HOLDS_MAIL;
        } else {
            if (selectable) {
                mailbox.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
            }
        }
        mailbox.mFlagVisible = true;
        mailbox.mParentServerId = folder.ParentFolderId;
        mailbox.mServerId = folder.Id;
        mailbox.mHierarchicalName = folder.HierarchicalName;
        mailbox.mType = type;

    }

    /**
     * Maps the well known name of a folder, or otherwise its hierarchical name, to the mailbox
     * type, or TYPE_MAIL if no match was found.
     */
    private int getMailboxType(String wellKnownName, String displayName, String hierarchicalName) {
        // Setup known server Mailbox name mappings if not setup already

        if (sServerMailboxNames.size() == 0) {
            // Setup proprietary server mailbox names (15 is the snoozed mailbox type)
            sServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_snooze),
                    15);
        }

        // Without a well-known name, only the hierarchical name is looked up. For example,
        // Inbox/Archive is not in the map and gives TYPE_MAIL; an empty display name returns
        // TYPE_MAIL before any lookup.
        if (wellKnownName == null) {
            if (TextUtils.isEmpty(displayName)) {
                return Mailbox.TYPE_MAIL;
            }

            Integer type = sServerMailboxNames.get(hierarchicalName);
            if (type != null) {
                return type.intValue();
            }

            return Mailbox.TYPE_MAIL;
        } else {
            // Matching is exact and case-sensitive, so Inbox does not match inbox; an unlisted
            // name falls through to TYPE_MAIL.
            switch (wellKnownName) {
                case "inbox":
                    return Mailbox.TYPE_INBOX;
                case "outbox":
                    return Mailbox.TYPE_OUTBOX;
                case "drafts":
                    return Mailbox.TYPE_DRAFTS;
                case "sentitems":
                    return Mailbox.TYPE_SENT;
                case "deleteditems":
                    return Mailbox.TYPE_TRASH;
            }
        }

        return Mailbox.TYPE_MAIL;
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        // Always false for this store.
        return false;
    }


    @Override
    public Bundle checkSettings() throws MessagingException {
        // Returns null without contacting the server.
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    public String getUrl() {
        // Builds an https URL from the address of the receive host auth, creating that record if
        // it is absent.
        return "https://" + mAccount.getOrCreateHostAuthRecv(mContext).mAddress;
    }

    public Office365Api getApi() {
        return mApi;
    }

    public android.accounts.Account getAccountManagerAccount() {
        // The account manager entry is looked up under the Office API account type string from
        // resources.
        String emailType = mContext.getString(R.string.account_manager_type_office_api);
        return mAccount.getAccountManagerAccount(emailType);
    }
}
