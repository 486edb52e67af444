/*
 * Keeps the per-conversation summary that the list reads, with a hand-written Parcel encoding.
 * toBlob writes two counts, four snippet strings and a count-prefixed participant list, and
 * fromBlob reads the same fields in the same order. A field added to one side must be added at the
 * same place on the other, or the reads fall out of step with the blob.
 */
package com.android.mail.providers;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * The summary of a conversation's messages the list shows: participants, counts, snippets.
 * Stored in a conversation row as a blob (toBlob / fromBlob).
 */
public class ConversationInfo {
    /**
     * Participants stay in the order they were added, which is also the order written to the blob.
     */
    public final ArrayList<ParticipantInfo> participantInfos = new ArrayList<>();
    public int messageCount;
    public int draftCount;
    public String firstSnippet;
    public String firstUnreadSnippet;
    public String lastSnippet;
    public String firstSnippetMessageId;

    public void addParticipant(ParticipantInfo info) {
        participantInfos.add(info);
    }

    /** Marks every participant as having read (or not) the conversation. */
    public boolean markRead(boolean read) {
        boolean changed = false;
        for (ParticipantInfo info : participantInfos) {
            // changed becomes true if any participant's flag differed; an empty list returns
            // false.
            changed |= info.readConversation != read;
            info.readConversation = read;
        }
        return changed;
    }

    public byte[] toBlob() {
        Parcel p = Parcel.obtain();
        try {
            p.writeInt(messageCount);
            p.writeInt(draftCount);
            p.writeString(firstSnippet);
            p.writeString(firstUnreadSnippet);
            p.writeString(lastSnippet);
            p.writeString(firstSnippetMessageId);
            // The count goes before the entries so fromBlob knows how many to read.
            p.writeInt(participantInfos.size());
            for (ParticipantInfo info : participantInfos) {
                p.writeString(info.name);
                p.writeString(info.email);
                p.writeInt(info.priority);
                p.writeInt(info.readConversation ? 1 : 0);
            }
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    /** The info of a blob made by toBlob, or null for a null blob. */
    public static ConversationInfo fromBlob(byte[] blob) {
        if (blob == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(blob, 0, blob.length);
            // Rewinds after unmarshall so reading starts at the first int.
            p.setDataPosition(0);
            ConversationInfo info = new ConversationInfo();
            info.messageCount = p.readInt();
            info.draftCount = p.readInt();
            info.firstSnippet = p.readString();
            info.firstUnreadSnippet = p.readString();
            info.lastSnippet = p.readString();
            info.firstSnippetMessageId = p.readString();
            int n = p.readInt();
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so name, email, priority and the read
                // flag are read in the order toBlob wrote them.
                info.addParticipant(new ParticipantInfo(p.readString(), p.readString(), p.readInt(), p.readInt() != 0));
            }
            return info;
        } finally {
            p.recycle();
        }
    }
}
