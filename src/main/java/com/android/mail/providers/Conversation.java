/*
 * Represents one conversation-list row. The constructor copies the raw row into mRow and decodes
 * columns into fields, including the ConversationInfo blob and the rawFolders blob. The read, seen
 * and starred flags, the folders and the list position are mutable. writeToParcel sends the raw
 * row followed by position, read, starred and folders, and CREATOR reads them back in the same
 * order, overwriting the values decoded from the row. Snippet and draft count prefer the
 * ConversationInfo when one is present.
 */
package com.android.mail.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** A conversation of a conversation list: one row of UIProvider.CONVERSATION_PROJECTION. */
public class Conversation implements Parcelable {
    public final long id;
    public final Uri uri;
    public final Uri messageListUri;
    public final String subject;
    private final String snippet;
    public final ConversationInfo conversationInfo;
    public final long dateMs;
    public final boolean hasAttachments;
    public final int numMessages;
    private final int numDrafts;
    public final int sendingState;
    public final int priority;
    public boolean read;
    public boolean seen;
    public boolean starred;
    /**
     * Never null after the cursor constructor; it is replaced through setRawFolders or when
     * unparcelling.
     */
    private FolderList rawFolders;
    public final int convFlags;
    public final Uri accountUri;
    public final Uri latestMessageUri;
    public final int insightCount;
    /** The position of the conversation in its list. */
    public int position;
    /** Whether the conversation is to be removed from the list on its next update. */
    public boolean localDeleteOnUpdate;
    /**
     * The untouched row. Later changes to mutable fields are not reflected here, which is why
     * writeToParcel sends them separately.
     */
    private final Object[] mRow;

    public Conversation(Cursor c) {
        mRow = Rows.read(c, UIProvider.CONVERSATION_PROJECTION.length);
        id = c.getLong(UIProvider.CONVERSATION_ID_COLUMN);
        uri = Rows.uri(c, UIProvider.CONVERSATION_URI_COLUMN);
        messageListUri = Rows.uri(c, UIProvider.CONVERSATION_MESSAGE_LIST_URI_COLUMN);
        subject = c.getString(UIProvider.CONVERSATION_SUBJECT_COLUMN);
        snippet = c.getString(UIProvider.CONVERSATION_SNIPPET_COLUMN);
        // fromBlob returns null for a null blob, so conversationInfo may be null; getSnippet and
        // numDrafts check for that.
        conversationInfo = ConversationInfo.fromBlob(c.getBlob(UIProvider.CONVERSATION_INFO_COLUMN));
        dateMs = c.getLong(UIProvider.CONVERSATION_DATE_RECEIVED_MS_COLUMN);
        hasAttachments = Rows.bool(c, UIProvider.CONVERSATION_HAS_ATTACHMENTS_COLUMN);
        numMessages = c.getInt(UIProvider.CONVERSATION_NUM_MESSAGES_COLUMN);
        numDrafts = c.getInt(UIProvider.CONVERSATION_NUM_DRAFTS_COLUMN);
        sendingState = c.getInt(UIProvider.CONVERSATION_SENDING_STATE_COLUMN);
        priority = c.getInt(UIProvider.CONVERSATION_PRIORITY_COLUMN);
        read = Rows.bool(c, UIProvider.CONVERSATION_READ_COLUMN);
        seen = Rows.bool(c, UIProvider.CONVERSATION_SEEN_COLUMN);
        starred = Rows.bool(c, UIProvider.CONVERSATION_STARRED_COLUMN);
        byte[] folders = c.getBlob(UIProvider.CONVERSATION_RAW_FOLDERS_COLUMN);
        // A null blob gives an empty FolderList instead of null.
        rawFolders = folders == null ? FolderList.copyOf(new ArrayList<Folder>()) : unparcelFolders(folders);
        convFlags = c.getInt(UIProvider.CONVERSATION_FLAGS_COLUMN);
        accountUri = Rows.uri(c, UIProvider.CONVERSATION_ACCOUNT_URI_COLUMN);
        latestMessageUri = Rows.uri(c, UIProvider.CONVERSATION_LATEST_MESSAGE_URI_COLUMN);
        insightCount = c.getInt(UIProvider.CONVERSATION_INSIGHT_COUNT_COLUMN);
    }

    /** The folders of a rawFolders blob (toFolderBlob). */
    public static FolderList fromFolderBlob(byte[] blob) {
        return unparcelFolders(blob);
    }

    private static FolderList unparcelFolders(byte[] blob) {
        Parcel p = Parcel.obtain();
        try {
            // Unmarshalling only fills the buffer. The position must be rewound to 0 before
            // reading, or reading would start at the end of the data.
            p.unmarshall(blob, 0, blob.length);
            p.setDataPosition(0);
            return FolderList.CREATOR.createFromParcel(p);
        } finally {
            // Recycled in finally, so the pooled Parcel is returned even when decoding throws.
            p.recycle();
        }
    }

    /** The blob of the rawFolders column for the folders. */
    public static byte[] toFolderBlob(FolderList folders) {
        Parcel p = Parcel.obtain();
        try {
            // The blob is FolderList's own parcel form, so fromFolderBlob can decode it with
            // FolderList.CREATOR.
            folders.writeToParcel(p, 0);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    public String getSnippet() {
        // An empty firstSnippet counts as absent and falls back to the row's snippet column.
        if (conversationInfo != null && !TextUtils.isEmpty(conversationInfo.firstSnippet)) {
            return conversationInfo.firstSnippet;
        }
        return snippet;
    }

    public int numDrafts() {
        // When ConversationInfo is present, its draftCount wins even when it is 0.
        return conversationInfo != null ? conversationInfo.draftCount : numDrafts;
    }

    public FolderList getRawFolders() {
        return rawFolders;
    }

    public void setRawFolders(FolderList folders) {
        rawFolders = folders;
    }

    /** The subject to show: the prefix then the subject, or the subject alone without a prefix. */
    public static String getSubjectForDisplay(Context context, String prefix, String subject) {
        // E.g. prefix "Re:" with subject "Hi" gives "Re: Hi", prefix "Re:" with an empty subject
        // gives "Re:", and no prefix with a null subject gives "".
        if (TextUtils.isEmpty(prefix)) {
            return subject == null ? "" : subject;
        }
        return TextUtils.isEmpty(subject) ? prefix : prefix + " " + subject;
    }

    public static Collection<Conversation> listOf(Conversation conv) {
        // Both collections returned here are immutable.
        return conv == null ? Collections.<Conversation>emptyList() : Collections.singletonList(conv);
    }

    public static Conversation[] getFromParcelableArray(Parcelable[] parcelables) {
        if (parcelables == null) {
            return new Conversation[0];
        }
        Conversation[] result = new Conversation[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            // Every element must be a Conversation, or the cast throws ClassCastException; null
            // elements stay null.
            result[i] = (Conversation) parcelables[i];
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by uri alone, so two objects with the same uri but different flags are
        // equal.
        return o instanceof Conversation && uri != null && uri.equals(((Conversation) o).uri);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return "[conversation id=" + id + ", subject=" + subject + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match CREATOR. seen and localDeleteOnUpdate are not written, so an
        // unparcelled copy takes seen from the row and has localDeleteOnUpdate false.
        Rows.write(dest, mRow);
        dest.writeInt(position);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(starred ? 1 : 0);
        dest.writeParcelable(rawFolders, 0);
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            // The row is decoded first; position, read, starred and folders then replace the
            // decoded values.
            Conversation c = new Conversation(Rows.readParcel(in, UIProvider.CONVERSATION_PROJECTION));
            c.position = in.readInt();
            c.read = in.readInt() != 0;
            c.starred = in.readInt() != 0;
            c.rawFolders = in.readParcelable(FolderList.class.getClassLoader());
            return c;
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
