/*
 * Holds only constants and is never instantiated. For each row kind there is a projection array
 * plus one index constant per column, equal to that column's position in the array. There are also
 * the codes the columns carry. Readers fetch columns by these indices, so adding, removing or
 * reordering a projection entry means shifting every index after it, including the account indices
 * that Settings reads. Flag classes use separate bits that combine with OR and are tested with
 * AND; the state classes hold plain, mutually exclusive values.
 */
package com.android.mail.providers;

/**
 * The contract between EmailProvider's UI URIs (uiaccts, uiaccount/#, uifolders/#, uifolder/#,
 * uiconversations/#, uiconversation/#, uimessages/#, uimessage/#, uiattachments/#) and the mail
 * screens: the columns of each row kind, in projection order, and the values they hold.
 */
public final class UIProvider {
    private UIProvider() {
    }

    /**
     * Entries 0 to 13 describe the account itself, and entries 14 onward carry its settings, which
     * Settings reads from the same row.
     */
    public static final String[] ACCOUNTS_PROJECTION = {"_id", "name", "senderName",
            "accountManagerName", "accountManagerType", "type", "accountUri", "capabilities",
            "folderListUri", "fullFolderListUri", "allFolderListUri", "searchUri",
            "helpIntentUri", "syncStatus", "signature", "auto_advance", "reply_behavior",
            "conversation_list_icon", "confirm_delete", "confirm_archive", "confirm_send",
            "default_inbox", "importance_markers_enabled", "show_images", "move_to_inbox", "swipe"};

    /** Column indices of ACCOUNTS_PROJECTION. */
    public static final int ACCOUNT_ID_COLUMN = 0;
    public static final int ACCOUNT_NAME_COLUMN = 1;
    public static final int ACCOUNT_SENDER_NAME_COLUMN = 2;
    public static final int ACCOUNT_MANAGER_NAME_COLUMN = 3;
    public static final int ACCOUNT_MANAGER_TYPE_COLUMN = 4;
    public static final int ACCOUNT_TYPE_COLUMN = 5;
    public static final int ACCOUNT_URI_COLUMN = 6;
    /**
     * The capabilities column at this index holds AccountCapabilities bits.
     */
    public static final int ACCOUNT_CAPABILITIES_COLUMN = 7;
    public static final int ACCOUNT_FOLDER_LIST_URI_COLUMN = 8;
    public static final int ACCOUNT_FULL_FOLDER_LIST_URI_COLUMN = 9;
    public static final int ACCOUNT_ALL_FOLDER_LIST_URI_COLUMN = 10;
    public static final int ACCOUNT_SEARCH_URI_COLUMN = 11;
    public static final int ACCOUNT_HELP_INTENT_URI_COLUMN = 12;
    public static final int ACCOUNT_SYNC_STATUS_COLUMN = 13;
    /**
     * Indices 14 to 25 are exactly the columns the Settings constructor reads.
     */
    public static final int ACCOUNT_SETTINGS_SIGNATURE_COLUMN = 14;
    public static final int ACCOUNT_SETTINGS_AUTO_ADVANCE_COLUMN = 15;
    public static final int ACCOUNT_SETTINGS_REPLY_BEHAVIOR_COLUMN = 16;
    public static final int ACCOUNT_SETTINGS_CONV_LIST_ICON_COLUMN = 17;
    public static final int ACCOUNT_SETTINGS_CONFIRM_DELETE_COLUMN = 18;
    public static final int ACCOUNT_SETTINGS_CONFIRM_ARCHIVE_COLUMN = 19;
    public static final int ACCOUNT_SETTINGS_CONFIRM_SEND_COLUMN = 20;
    public static final int ACCOUNT_SETTINGS_DEFAULT_INBOX_COLUMN = 21;
    public static final int ACCOUNT_SETTINGS_IMPORTANCE_MARKERS_COLUMN = 22;
    public static final int ACCOUNT_SETTINGS_SHOW_IMAGES_COLUMN = 23;
    public static final int ACCOUNT_SETTINGS_MOVE_TO_INBOX_COLUMN = 24;
    /**
     * The last account index, 25, is the projection length minus one, so a column appended to the
     * projection would take 26.
     */
    public static final int ACCOUNT_SETTINGS_SWIPE_COLUMN = 25;

    /**
     * Folder row columns, numbered 0 to 22 by the constants below in this order.
     */
    public static final String[] FOLDERS_PROJECTION = {"_id", "persistentId", "folderUri", "name",
            "hasChildren", "capabilities", "syncWindow", "conversationListUri", "childFoldersListUri",
            "unseenConversationCount", "unreadCount", "totalCount", "refreshUri", "syncStatus",
            "lastSyncResult", "type", "iconResId", "bgColor", "fgColor", "loadMoreUri",
            "hierarchicalDesc", "lastMessageTimestamp", "parentUri"};

    public static final int FOLDER_ID_COLUMN = 0;
    public static final int FOLDER_PERSISTENT_ID_COLUMN = 1;
    public static final int FOLDER_URI_COLUMN = 2;
    public static final int FOLDER_NAME_COLUMN = 3;
    public static final int FOLDER_HAS_CHILDREN_COLUMN = 4;
    public static final int FOLDER_CAPABILITIES_COLUMN = 5;
    public static final int FOLDER_SYNC_WINDOW_COLUMN = 6;
    public static final int FOLDER_CONVERSATION_LIST_URI_COLUMN = 7;
    public static final int FOLDER_CHILD_FOLDERS_LIST_COLUMN = 8;
    public static final int FOLDER_UNSEEN_COUNT_COLUMN = 9;
    public static final int FOLDER_UNREAD_COUNT_COLUMN = 10;
    public static final int FOLDER_TOTAL_COUNT_COLUMN = 11;
    public static final int FOLDER_REFRESH_URI_COLUMN = 12;
    /**
     * The syncStatus column at 13 holds SyncStatus bits, and lastSyncResult at 14 holds one
     * LastSyncResult value.
     */
    public static final int FOLDER_SYNC_STATUS_COLUMN = 13;
    public static final int FOLDER_LAST_SYNC_RESULT_COLUMN = 14;
    /**
     * The type column holds FolderType bits, and the capabilities column at 5 holds
     * FolderCapabilities bits.
     */
    public static final int FOLDER_TYPE_COLUMN = 15;
    public static final int FOLDER_ICON_RES_ID_COLUMN = 16;
    public static final int FOLDER_BG_COLOR_COLUMN = 17;
    public static final int FOLDER_FG_COLOR_COLUMN = 18;
    public static final int FOLDER_LOAD_MORE_URI_COLUMN = 19;
    public static final int FOLDER_HIERARCHICAL_DESC_COLUMN = 20;
    public static final int FOLDER_LAST_MESSAGE_TIMESTAMP_COLUMN = 21;
    /**
     * The last folder index, matching the 23 projection entries.
     */
    public static final int FOLDER_PARENT_URI_COLUMN = 22;

    /**
     * Conversation row columns, numbered 0 to 19 by the constants below.
     */
    public static final String[] CONVERSATION_PROJECTION = {"_id", "conversationUri",
            "messageListUri", "subject", "snippet", "conversationInfo", "dateReceivedMs",
            "hasAttachments", "numMessages", "numDrafts", "sendingState", "priority", "read",
            "seen", "starred", "rawFolders", "conversationFlags", "accountUri", "latestMessageUri",
            "insightCount"};

    public static final int CONVERSATION_ID_COLUMN = 0;
    public static final int CONVERSATION_URI_COLUMN = 1;
    public static final int CONVERSATION_MESSAGE_LIST_URI_COLUMN = 2;
    public static final int CONVERSATION_SUBJECT_COLUMN = 3;
    public static final int CONVERSATION_SNIPPET_COLUMN = 4;
    public static final int CONVERSATION_INFO_COLUMN = 5;
    public static final int CONVERSATION_DATE_RECEIVED_MS_COLUMN = 6;
    public static final int CONVERSATION_HAS_ATTACHMENTS_COLUMN = 7;
    public static final int CONVERSATION_NUM_MESSAGES_COLUMN = 8;
    public static final int CONVERSATION_NUM_DRAFTS_COLUMN = 9;
    public static final int CONVERSATION_SENDING_STATE_COLUMN = 10;
    public static final int CONVERSATION_PRIORITY_COLUMN = 11;
    public static final int CONVERSATION_READ_COLUMN = 12;
    public static final int CONVERSATION_SEEN_COLUMN = 13;
    public static final int CONVERSATION_STARRED_COLUMN = 14;
    /**
     * rawFolders is at 15, and conversationFlags at 16 holds ConversationFlags bits.
     */
    public static final int CONVERSATION_RAW_FOLDERS_COLUMN = 15;
    public static final int CONVERSATION_FLAGS_COLUMN = 16;
    public static final int CONVERSATION_ACCOUNT_URI_COLUMN = 17;
    public static final int CONVERSATION_LATEST_MESSAGE_URI_COLUMN = 18;
    /**
     * The last conversation index, for 20 projection entries.
     */
    public static final int CONVERSATION_INSIGHT_COUNT_COLUMN = 19;

    /**
     * Message row columns, numbered 0 to 30 below. Several index names differ from the column they
     * point at, so check the projection entry before reusing one.
     */
    public static final String[] MESSAGE_PROJECTION = {
            "_id", "serverMessageId", "messageUri", "conversationId", "subject", "snippet",
            "fromAddress", "toAddresses", "ccAddresses", "bccAddresses", "replyToAddress",
            "dateReceivedMs", "bodyHtml", "bodyText", "hasAttachments", "attachmentListUri",
            "messageFlags", "read", "seen", "starred", "accountUri", "eventIntentUri",
            "meetingInfo", "draftType", "threadId", "messageId", "ewsMessageId", "attachments",
            "sendingState", "spamWarningString", "alwaysShowImages"};

    public static final int MESSAGE_ID_COLUMN = 0;
    public static final int MESSAGE_SERVER_ID_COLUMN = 1;
    public static final int MESSAGE_URI_COLUMN = 2;
    /**
     * Index 3 is the conversationId entry.
     */
    public static final int MESSAGE_CONVERSATION_URI_COLUMN = 3;
    public static final int MESSAGE_SUBJECT_COLUMN = 4;
    public static final int MESSAGE_SNIPPET_COLUMN = 5;
    public static final int MESSAGE_FROM_COLUMN = 6;
    public static final int MESSAGE_TO_COLUMN = 7;
    public static final int MESSAGE_CC_COLUMN = 8;
    public static final int MESSAGE_BCC_COLUMN = 9;
    public static final int MESSAGE_REPLY_TO_COLUMN = 10;
    public static final int MESSAGE_DATE_RECEIVED_MS_COLUMN = 11;
    public static final int MESSAGE_BODY_HTML_COLUMN = 12;
    public static final int MESSAGE_BODY_TEXT_COLUMN = 13;
    public static final int MESSAGE_HAS_ATTACHMENTS_COLUMN = 14;
    public static final int MESSAGE_ATTACHMENT_LIST_URI_COLUMN = 15;
    /**
     * The messageFlags column, which holds MessageFlags bits.
     */
    public static final int MESSAGE_FLAGS_COLUMN = 16;
    public static final int MESSAGE_READ_COLUMN = 17;
    public static final int MESSAGE_SEEN_COLUMN = 18;
    public static final int MESSAGE_STARRED_COLUMN = 19;
    public static final int MESSAGE_ACCOUNT_URI_COLUMN = 20;
    public static final int MESSAGE_EVENT_INTENT_COLUMN = 21;
    public static final int MESSAGE_MEETING_INFO_COLUMN = 22;
    public static final int MESSAGE_DRAFT_TYPE_COLUMN = 23;
    public static final int MESSAGE_THREAD_ID_COLUMN = 24;
    /**
     * Index 25 is the messageId entry, and 26 is ewsMessageId.
     */
    public static final int MESSAGE_MIME_ID_COLUMN = 25;
    public static final int MESSAGE_EWS_ID_COLUMN = 26;
    public static final int MESSAGE_ATTACHMENTS_COLUMN = 27;
    public static final int MESSAGE_SENDING_STATE_COLUMN = 28;
    public static final int MESSAGE_SPAM_WARNING_STRING_COLUMN = 29;
    /**
     * The last message index, for 31 projection entries.
     */
    public static final int MESSAGE_ALWAYS_SHOW_IMAGES_COLUMN = 30;

    /**
     * Attachment rows have no _id column; the display name comes first, at index 0.
     */
    public static final String[] ATTACHMENT_PROJECTION = {"_display_name", "_size", "uri",
            "contentType", "state", "destination", "downloadedSize", "contentUri", "thumbnailUri",
            "previewIntentUri", "providerData", "supportsDownloadAgain", "type", "flags", "contentId"};

    public static final int ATTACHMENT_NAME_COLUMN = 0;
    public static final int ATTACHMENT_SIZE_COLUMN = 1;
    public static final int ATTACHMENT_URI_COLUMN = 2;
    public static final int ATTACHMENT_CONTENT_TYPE_COLUMN = 3;
    /**
     * The state column holds one AttachmentState value, and destination, next, holds one
     * AttachmentDestination value.
     */
    public static final int ATTACHMENT_STATE_COLUMN = 4;
    public static final int ATTACHMENT_DESTINATION_COLUMN = 5;
    public static final int ATTACHMENT_DOWNLOADED_SIZE_COLUMN = 6;
    public static final int ATTACHMENT_CONTENT_URI_COLUMN = 7;
    public static final int ATTACHMENT_THUMBNAIL_URI_COLUMN = 8;
    public static final int ATTACHMENT_PREVIEW_INTENT_COLUMN = 9;
    public static final int ATTACHMENT_PROVIDER_DATA_COLUMN = 10;
    public static final int ATTACHMENT_SUPPORTS_DOWNLOAD_AGAIN_COLUMN = 11;
    public static final int ATTACHMENT_TYPE_COLUMN = 12;
    public static final int ATTACHMENT_FLAGS_COLUMN = 13;
    /**
     * The last attachment index, for 15 projection entries.
     */
    public static final int ATTACHMENT_CONTENT_ID_COLUMN = 14;

    /** Bits of an account's capabilities column. */
    public static final class AccountCapabilities {
        /**
         * Values are bit masks. An account with syncable folders, archive and undo holds 0x0001 |
         * 0x0008 | 0x0040 = 0x0049, and one capability is tested with (capabilities & ARCHIVE) !=
         * 0.
         */
        public static final int SYNCABLE_FOLDERS = 0x0001;
        public static final int FOLDER_SERVER_SEARCH = 0x0002;
        public static final int SMART_REPLY = 0x0004;
        public static final int ARCHIVE = 0x0008;
        public static final int SERVER_SEARCH = 0x0010;
        public static final int LOCAL_SEARCH = 0x0020;
        public static final int UNDO = 0x0040;
        public static final int SENDING_UNAVAILABLE = 0x0080;
        /**
         * Values jump from 0x0080 to 0x0800, leaving 0x0100 to 0x0400 unassigned in this class.
         */
        public static final int DISCARD_CONVERSATION_DRAFTS = 0x0800;
        public static final int NESTED_FOLDERS = 0x1000;
        public static final int EMPTY_TRASH = 0x2000;
        public static final int SWIPE_ACTIONS = 0x4000;
        /**
         * The largest account bit, 0x80000, still fits well inside an int.
         */
        public static final int VIRTUAL_ACCOUNT = 0x80000;
    }

    /** Bits of a folder's capabilities column. */
    public static final class FolderCapabilities {
        /**
         * Folder bits combine the same way as account ones; AddableFolderSelectorAdapter passes
         * CAN_ACCEPT_MOVED_MESSAGES to Folder.supportsCapability.
         */
        public static final int SYNCABLE = 0x0001;
        public static final int PARENT = 0x0002;
        public static final int CAN_HOLD_MAIL = 0x0004;
        /**
         * This bit decides which folders filterFolders keeps when no type set is given.
         */
        public static final int CAN_ACCEPT_MOVED_MESSAGES = 0x0008;
        public static final int ARCHIVE = 0x0010;
        public static final int DELETE = 0x0020;
        public static final int MARK_IMPORTANT = 0x0040;
        public static final int SUPPORTS_SETTINGS = 0x0080;
        public static final int ALLOWS_MARK_READ = 0x0100;
        public static final int ALLOWS_STAR = 0x0200;
        public static final int ALLOWS_SNOOZE = 0x0400;
        public static final int DISCARD_DRAFTS = 0x0800;
        public static final int MULTIPLE_ACCOUNTS = 0x1000;
        public static final int ALLOWS_MOVE_TO_INBOX = 0x2000;
        public static final int ALLOWS_MOVE_TO = 0x4000;
    }

    /** Bits of a folder's type column. */
    public static final class FolderType {
        /**
         * One bit per type, so a folder can be several types at once: DEFAULT | INBOX = 1 | 2 = 3.
         */
        public static final int DEFAULT = 1;
        public static final int INBOX = 1 << 1;
        public static final int DRAFT = 1 << 2;
        public static final int OUTBOX = 1 << 3;
        public static final int SENT = 1 << 4;
        public static final int TRASH = 1 << 5;
        public static final int SPAM = 1 << 6;
        public static final int STARRED = 1 << 7;
        /**
         * Tested like the others, for example (type & UNREAD) != 0 with UNREAD equal to 256.
         */
        public static final int UNREAD = 1 << 8;
        public static final int ALL_MAIL = 1 << 9;
        public static final int IMPORTANT = 1 << 10;
        public static final int VIEW_ALL = 1 << 11;
        public static final int SEARCH = 1 << 12;
        /**
         * 1 << 15 is 32768 and SEND_LATER, 1 << 14, is 16384; bit 13 has no type in this class.
         */
        public static final int SNOOZE = 1 << 15;
        public static final int SEND_LATER = 1 << 14;
    }

    /** Values of a folder's syncStatus column (bits) and lastSyncResult column. */
    public static final class SyncStatus {
        /**
         * syncStatus is a bit set: 0 means no sync, and a user refresh alongside a background sync
         * reads 1 | 4 = 5.
         */
        public static final int NO_SYNC = 0;
        public static final int USER_REFRESH = 1 << 0;
        public static final int BACKGROUND_SYNC = 1 << 2;
    }

    public static final class LastSyncResult {
        /**
         * Exclusive values, not bits: each column holds exactly one result.
         */
        public static final int SUCCESS = 0;
        public static final int CONNECTION_ERROR = 1;
        public static final int AUTH_ERROR = 2;
    }

    /** Bits of a conversation's conversationFlags column. */
    public static final class ConversationFlags {
        /**
         * Conversation and message flags use bits 2 to 4 under the same names, so a conversation
         * marked both replied and forwarded holds 4 | 8 = 12.
         */
        public static final int REPLIED = 1 << 2;
        public static final int FORWARDED = 1 << 3;
        public static final int CALENDAR_INVITE = 1 << 4;
    }

    /** Bits of a message's messageFlags column. */
    public static final class MessageFlags {
        public static final int REPLIED = 1 << 2;
        public static final int FORWARDED = 1 << 3;
        public static final int CALENDAR_INVITE = 1 << 4;
    }

    public static final class AttachmentState {
        /**
         * One value at a time, for example 1 for a failed download or 3 for a saved one.
         */
        public static final int NOT_SAVED = 0;
        public static final int FAILED = 1;
        public static final int DOWNLOADING = 2;
        public static final int SAVED = 3;
        public static final int REDOWNLOADING = 4;
    }

    public static final class AttachmentDestination {
        /**
         * Plain values 0 and 1 for the destination column.
         */
        public static final int CACHE = 0;
        public static final int EXTERNAL = 1;
    }

    public static final class AutoAdvance {
        /**
         * Settings.getAutoAdvanceSetting replaces UNSET with DEFAULT.
         */
        public static final int UNSET = 0;
        public static final int OLDER = 1;
        public static final int NEWER = 2;
        public static final int LIST = 3;
        /**
         * DEFAULT is an alias, so comparing a value with DEFAULT or with LIST gives the same
         * answer.
         */
        public static final int DEFAULT = LIST;

        /** The name analytics reports for an auto-advance setting. */
        public static String getAutoAdvanceStr(int autoAdvance) {
            // Any value outside 1 to 3, including UNSET and negatives, reports as "unset". For
            // example, 2 gives "newer".
            switch (autoAdvance) {
                case OLDER:
                    return "older";
                case NEWER:
                    return "newer";
                case LIST:
                    return "list";
                default:
                    return "unset";
            }
        }
    }

    public static final class SyncStatusAccount {
        public static final int NO_SYNC = 0;
        /**
         * An account-level bit, 1 << 5 = 32, separate from the folder SyncStatus bits.
         */
        public static final int INITIAL_SYNC_NEEDED = 1 << 5;
    }
}
