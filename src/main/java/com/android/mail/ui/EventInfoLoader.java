/*
 * Loads calendar event details for an invite off the main thread. Starting the loader forces a
 * background load and stopping it cancels that load. loadInBackground fills a new CalendarEvent
 * through CalendarInviteUtil and returns it inside a Result together with a status code.
 */
package com.android.mail.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.calvovik.android.data.network.NetworkUtil;

public class EventInfoLoader extends AsyncTaskLoader<EventInfoLoader.Result> {

    private PackedString mInviteInfo;
    private Account mAccount;

    public EventInfoLoader(Context context, PackedString inviteInfo, Account account) {
        super(context);
        this.mInviteInfo = inviteInfo;
        this.mAccount = account;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Status stored in Result.resultStatus when no network is available at load time.
     */
    public static int INTERNET_CONNECTION_ERROR = -1;

    public static class Result {
        public CalendarEvent eventData;
        public int resultStatus; // 0 is success, otherwise an error code
    }

    @Override
    public Result loadInBackground() {
        final Result result = new Result();
        final CalendarEvent eventInfo = new CalendarEvent();

        Context context = getContext();
        // With no network, or with a missing account or invite, no update is attempted, yet
        // eventData still receives the empty CalendarEvent.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            result.resultStatus = INTERNET_CONNECTION_ERROR;
        } else if (mAccount != null && mInviteInfo != null) {
            try {
                CalendarInviteUtil.updateEventInfo(mAccount, mInviteInfo, eventInfo, context);
            } catch (Exception e) {
                Log.e("EventInfoLoader", "unable to get event info", e);
            }
        }
        result.eventData = eventInfo;
        return result;
    }

}
