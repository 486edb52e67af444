/*
 * Collects calendar conflicts on a background thread for each message in the list that is flagged
 * as a calendar invite. Each invite is reloaded from the provider and its account is looked up.
 * CalendarInviteUtil.updateConflicts then fills one shared map keyed by long ids. Without a
 * network the loop is skipped, and the result carries INTERNET_CONNECTION_ERROR with an empty map.
 */
package com.android.mail;

import android.content.AsyncTaskLoader;
import android.content.Context;

import androidx.collection.LongSparseArray;

import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Message;
import com.android.mail.ui.CalendarInviteUtil;
import com.calvovik.android.data.network.NetworkUtil;

import java.util.Collections;
import java.util.List;

/**
 * Loads calendar conflicts for calendar invites.
 */
public class RIQCalendarConflictsLoader extends
        AsyncTaskLoader<RIQCalendarConflictsLoader.Result> {

    /**
     * Status for no network; the Result default of 0 means the loop ran.
     */
    public static int INTERNET_CONNECTION_ERROR = -1;

    private final List<Message> mMessages;

    public RIQCalendarConflictsLoader(Context context, List<Message> messages) {
        super(context);
        // A null list becomes an empty one, so loadInBackground iterates over nothing instead of
        // throwing.
        mMessages = messages == null ? Collections.<Message>emptyList() : messages;
    }

    @Override
    protected void onStartLoading() {
        // Each start reloads from scratch, and no earlier result is kept.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Result loadInBackground() {
        final LongSparseArray<List<EventConflictDTO>> inviteConflictsMap = new LongSparseArray<List<EventConflictDTO>>();
        Result result = new Result();
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            for (final Message m : mMessages) {
                if (m.isFlaggedCalendarInvite()) {
                    EmailContent.Message emailMessage = null;
                    emailMessage = EmailContent.Message
                            .restoreMessageWithId(getContext(), m.getId());

                    // Messages that can no longer be restored, or that have no owning account, are
                    // skipped without adding to the map.
                    if (emailMessage != null) {
                        final Account acc = Account.getAccountForMessageId(getContext(), emailMessage.mId);
                        if (acc != null) {
                            CalendarInviteUtil.updateConflicts(emailMessage, inviteConflictsMap, acc, getContext());
                        }
                    }
                }
            }
        } else {
            result.mResultStatus = INTERNET_CONNECTION_ERROR;
        }

        // The map is set in both branches, so callers always get a non-null map, which is empty
        // when offline.
        result.mInviteConflictsMap = inviteConflictsMap;
        int size = inviteConflictsMap.size();
        return result;
    }

    public static class Result {
        public int mResultStatus = 0;
        public LongSparseArray<List<EventConflictDTO>> mInviteConflictsMap;
    }
}
