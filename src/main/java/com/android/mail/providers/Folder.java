package com.android.mail.providers;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.mail.content.CursorCreator;
import com.android.mail.providers.UIProvider.FolderCapabilities;
import com.android.mail.providers.UIProvider.FolderType;
import com.android.mail.utils.FolderUri;

import java.util.Collection;
import java.util.HashMap;

/** A folder as the screens see it: one row of UIProvider.FOLDERS_PROJECTION. */
public class Folder implements Parcelable {
    public final int id;
    public final String persistentId;
    public final FolderUri folderUri;
    public final String name;
    public final boolean hasChildren;
    public final int capabilities;
    public final int syncWindow;
    public final Uri conversationListUri;
    public final Uri childFoldersListUri;
    public final int unseenCount;
    public final int unreadCount;
    public final int totalCount;
    public final Uri refreshUri;
    public final int syncStatus;
    public final int lastSyncResult;
    public final int type;
    public final int iconResId;
    public final String bgColor;
    public final String fgColor;
    public final Uri loadMoreUri;
    public final String hierarchicalDesc;
    public final long lastMessageTimestamp;
    public final FolderUri parent;
    private final Object[] mRow;

    public Folder(Cursor c) {
        mRow = Rows.read(c, UIProvider.FOLDERS_PROJECTION.length);
        id = c.getInt(UIProvider.FOLDER_ID_COLUMN);
        persistentId = c.getString(UIProvider.FOLDER_PERSISTENT_ID_COLUMN);
        folderUri = new FolderUri(Rows.uri(c, UIProvider.FOLDER_URI_COLUMN));
        name = c.getString(UIProvider.FOLDER_NAME_COLUMN);
        hasChildren = Rows.bool(c, UIProvider.FOLDER_HAS_CHILDREN_COLUMN);
        capabilities = c.getInt(UIProvider.FOLDER_CAPABILITIES_COLUMN);
        syncWindow = c.getInt(UIProvider.FOLDER_SYNC_WINDOW_COLUMN);
        conversationListUri = Rows.uri(c, UIProvider.FOLDER_CONVERSATION_LIST_URI_COLUMN);
        childFoldersListUri = Rows.uri(c, UIProvider.FOLDER_CHILD_FOLDERS_LIST_COLUMN);
        unseenCount = c.getInt(UIProvider.FOLDER_UNSEEN_COUNT_COLUMN);
        unreadCount = c.getInt(UIProvider.FOLDER_UNREAD_COUNT_COLUMN);
        totalCount = c.getInt(UIProvider.FOLDER_TOTAL_COUNT_COLUMN);
        refreshUri = Rows.uri(c, UIProvider.FOLDER_REFRESH_URI_COLUMN);
        syncStatus = c.getInt(UIProvider.FOLDER_SYNC_STATUS_COLUMN);
        lastSyncResult = c.getInt(UIProvider.FOLDER_LAST_SYNC_RESULT_COLUMN);
        type = c.getInt(UIProvider.FOLDER_TYPE_COLUMN);
        iconResId = c.getInt(UIProvider.FOLDER_ICON_RES_ID_COLUMN);
        bgColor = c.getString(UIProvider.FOLDER_BG_COLOR_COLUMN);
        fgColor = c.getString(UIProvider.FOLDER_FG_COLOR_COLUMN);
        loadMoreUri = Rows.uri(c, UIProvider.FOLDER_LOAD_MORE_URI_COLUMN);
        hierarchicalDesc = c.getString(UIProvider.FOLDER_HIERARCHICAL_DESC_COLUMN);
        lastMessageTimestamp = c.getLong(UIProvider.FOLDER_LAST_MESSAGE_TIMESTAMP_COLUMN);
        Uri parentUri = Rows.uri(c, UIProvider.FOLDER_PARENT_URI_COLUMN);
        parent = parentUri == null ? FolderUri.EMPTY : new FolderUri(parentUri);
    }

    public static final CursorCreator<Folder> FACTORY = new CursorCreator<Folder>() {
        @Override
        public Folder createFromCursor(Cursor c) {
            return new Folder(c);
        }
    };

    public boolean supportsCapability(int capability) {
        return (capabilities & capability) != 0;
    }

    /** Whether the type column has any of the bits of typeBits. */
    public static boolean isType(int typeBits, int folderType) {
        return (folderType & typeBits) != 0;
    }

    public boolean isType(int typeBits) {
        return isType(typeBits, type);
    }

    public boolean isInbox() {
        return isType(FolderType.INBOX);
    }

    public boolean isDraft() {
        return isType(FolderType.DRAFT);
    }

    public boolean isTrash() {
        return isType(FolderType.TRASH);
    }

    public boolean isSpam() {
        return isType(FolderType.SPAM);
    }

    public boolean isSearch() {
        return isType(FolderType.SEARCH);
    }

    public boolean isViewAll() {
        return isType(FolderType.VIEW_ALL);
    }

    public boolean isSnooze() {
        return isType(FolderType.SNOOZE);
    }

    public boolean isSendLater() {
        return isType(FolderType.SEND_LATER);
    }

    /** Conversations of this folder may be snoozed (or, in the snooze folder, unsnoozed). */
    public boolean hasSnooze() {
        return supportsCapability(FolderCapabilities.ALLOWS_SNOOZE);
    }

    /** Lists show recipients rather than senders in sent, draft and outbox folders. */
    public boolean shouldShowRecipients() {
        return isType(FolderType.SENT | FolderType.DRAFT | FolderType.OUTBOX | FolderType.SEND_LATER);
    }

    public boolean isSyncInProgress() {
        return syncStatus != UIProvider.SyncStatus.NO_SYNC;
    }

    public boolean wasSyncSuccessful() {
        return lastSyncResult == UIProvider.LastSyncResult.SUCCESS;
    }

    /** The folder kind analytics reports. */
    public String getTypeDescription() {
        if (isInbox()) {
            return "inbox";
        } else if (isDraft()) {
            return "drafts";
        } else if (isType(FolderType.OUTBOX)) {
            return "outbox";
        } else if (isType(FolderType.SENT)) {
            return "sent";
        } else if (isTrash()) {
            return "trash";
        } else if (isSpam()) {
            return "spam";
        } else if (isType(FolderType.STARRED)) {
            return "starred";
        } else if (isSnooze()) {
            return "snooze";
        } else if (isSendLater()) {
            return "send_later";
        } else if (isViewAll()) {
            return "view_all";
        } else if (isType(FolderType.SEARCH)) {
            return "search";
        }
        return "user_folder";
    }

    /** The folder's background color, or the given one when it has none. */
    public int getBackgroundColor(int defaultColor) {
        return TextUtils.isEmpty(bgColor) ? defaultColor : Integer.parseInt(bgColor);
    }

    public static boolean supportsArchive(Folder folder, Account account) {
        return folder != null && account != null && folder.supportsCapability(FolderCapabilities.ARCHIVE)
                && account.supportsCapability(UIProvider.AccountCapabilities.ARCHIVE);
    }

    public static boolean supportsDelete(Folder folder) {
        return folder != null && folder.supportsCapability(FolderCapabilities.DELETE);
    }

    public static boolean supportsDiscardDraft(Folder folder, Account account) {
        return folder != null && folder.supportsCapability(FolderCapabilities.DISCARD_DRAFTS)
                && account != null && account.supportsCapability(UIProvider.AccountCapabilities.DISCARD_CONVERSATION_DRAFTS);
    }

    public static boolean supportsMark(Folder folder) {
        return folder != null && folder.supportsCapability(FolderCapabilities.ALLOWS_MARK_READ);
    }

    public static boolean supportsStar(Folder folder) {
        return folder != null && folder.supportsCapability(FolderCapabilities.ALLOWS_STAR);
    }

    public static boolean supportsMoveTo(Folder folder) {
        return folder != null && folder.supportsCapability(FolderCapabilities.ALLOWS_MOVE_TO);
    }

    public static boolean supportsMoveToInbox(Folder folder) {
        return folder != null && folder.supportsCapability(FolderCapabilities.ALLOWS_MOVE_TO_INBOX);
    }

    public static boolean supportsSnooze(Folder folder) {
        return folder != null && folder.hasSnooze();
    }

    /** Colors the view with the folder's background color; hidden when the folder has none. */
    public static void setFolderBlockColor(Folder folder, View colorBlock) {
        if (colorBlock == null) {
            return;
        }
        if (folder == null || TextUtils.isEmpty(folder.bgColor)) {
            colorBlock.setVisibility(View.GONE);
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(folder.getBackgroundColor(0));
        colorBlock.setBackground(drawable);
        colorBlock.setVisibility(View.VISIBLE);
    }

    /** Shows the folder's icon; hidden when the folder has none. */
    public static void setIcon(Folder folder, ImageView iconView) {
        if (iconView == null) {
            return;
        }
        if (folder != null && folder.iconResId > 0) {
            iconView.setImageResource(folder.iconResId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /** The folders keyed by folder uri. */
    public static HashMap<Uri, Folder> hashMapForFolders(FolderList folders) {
        HashMap<Uri, Folder> map = new HashMap<>();
        if (folders != null) {
            for (Folder f : folders.folders) {
                map.put(f.folderUri.fullUri, f);
            }
        }
        return map;
    }

    public static HashMap<Uri, Folder> hashMapForFolders(Collection<Folder> folders) {
        HashMap<Uri, Folder> map = new HashMap<>();
        for (Folder f : folders) {
            map.put(f.folderUri.fullUri, f);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Folder && folderUri.equals(((Folder) o).folderUri);
    }

    @Override
    public int hashCode() {
        return folderUri.hashCode();
    }

    @Override
    public String toString() {
        return "[folder id=" + id + ", uri=" + folderUri + ", name=" + name + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Rows.write(dest, mRow);
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(Rows.readParcel(in, UIProvider.FOLDERS_PROJECTION));
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
