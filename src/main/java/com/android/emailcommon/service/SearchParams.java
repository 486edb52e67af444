/*
 * Carries one server-side search request: the mailbox id and filter text, fixed at construction,
 * and a changeable window of mLimit results (default 10) starting at mOffset (default 0).
 */
package com.android.emailcommon.service;

/** A server-side mail search: the text to look for, where, and which page of results. */
public class SearchParams {
    public static final int DEFAULT_LIMIT = 10;

    public final long mMailboxId;
    public final String mFilter;
    public int mLimit = DEFAULT_LIMIT;
    public int mOffset;

    public SearchParams(long mailboxId, String filter) {
        mMailboxId = mailboxId;
        mFilter = filter;
    }
}
