/*
 * Models one Gmail history record as lists of changes, each wrapping a message, and a page of such
 * records with its next page token and history id.
 */
package com.android.email.mail.store.gmailapi;

import java.util.List;

public class History {
    public List<Change> messagesAdded;
    public List<Change> messagesDeleted;
    public List<Change> labelsAdded;
    public List<Change> labelsRemoved;

    public static class HistoryListResponse {
        public List<History> history;
        public String nextPageToken;
        public String historyId;
    }

    public static class Change {
        public GmailMessage message;
    }
}
