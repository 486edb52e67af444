/*
 * Declares what a folder of a remote mail store must offer: opening in a mode, checking for and
 * creating the folder, listing, fetching, appending and flagging messages, and expunging. Listing
 * methods return store Message objects and can report each one to a MessageRetrievalListener as it
 * arrives; fetch then fills in the parts a FetchProfile names. Every operation except close,
 * getName and toString can throw MessagingException.
 */
package com.android.emailcommon.mail;

import android.content.Context;

import com.android.emailcommon.service.SearchParams;

/** A folder of a remote mail store. */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    public enum FolderType {
        HOLDS_FOLDERS, HOLDS_MESSAGES
    }

    /** Told of each message as a fetch brings it in. */
    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);

        void loadAttachmentProgress(int progress);
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    /**
     * close declares no checked exception, so failures while closing cannot reach the caller as a
     * MessagingException.
     */
    public abstract void close(boolean expunge);

    public abstract OpenMode getMode() throws MessagingException;

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract int getMessageCount() throws MessagingException;

    public abstract int getThreadCount() throws MessagingException;

    public abstract Message getMessage(String uid) throws MessagingException;

    public abstract Message[] getMessages(long start, long end, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException;

    /** @param fetchMore true continues the previous listing where it stopped */
    public abstract Message[] getMessages(boolean fetchMore) throws MessagingException;

    public abstract void appendMessage(Context context, Message message, boolean markRead)
            throws MessagingException;

    /**
     * The boolean value decides whether the given flags are set or cleared on every message in the
     * array.
     */
    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException;

    public abstract Message[] expunge() throws MessagingException;

    public abstract void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Flag[] getPermanentFlags() throws MessagingException;

    public abstract Message createMessage(String uid) throws MessagingException;

    public abstract String getName();

    /**
     * A folder prints as its name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
