/*
 * Loader that fetches sharing settings for an email conversation, and optionally for a list of
 * people, in one pass. The result is cached in mResult, so a later start delivers it immediately
 * without a new request. Stopping or resetting the loader cancels any load in progress.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.SharingNetworkUtil;
import com.calvovik.android.data.network.dto.EmailEventMetaDataDTO;
import com.calvovik.android.data.network.dto.EventSharingSettingsDTO;
import com.calvovik.android.data.network.dto.SharingMarkerState;
import com.calvovik.android.data.network.dto.URN2;
import com.calvovik.android.data.network.dto.UrnContentSharingSettingDTO;

import java.util.List;

public class EmailSharingLoader extends AsyncTaskLoader<EmailSharingLoader.Result> {

    protected final String mOrgId;
    private final List<EmailEventMetaDataDTO> mConversation;
    private final List<URN2> mPeople;
    /**
     * This holds the last successful result, set on the background thread and read in
     * onStartLoading.
     */
    private Result mResult;

    public EmailSharingLoader(Context context, String orgId, List<EmailEventMetaDataDTO> conversation, List<URN2> people) {
        super(context);

        mOrgId = orgId;
        mConversation = conversation;
        mPeople = people;
    }

    /**
     * This constructor leaves mPeople null, so fetchResult skips the people-sharing request.
     */
    public EmailSharingLoader(Context context, String orgId, List<EmailEventMetaDataDTO> conversation) {
        super(context);

        mOrgId = orgId;
        mConversation = conversation;
        mPeople = null;
    }

    @Override
    public Result loadInBackground() {
        // With no org id, null is returned and nothing is cached, so the next start tries again.
        if (TextUtils.isEmpty(mOrgId)) {
            return null;
        }

        return (mResult = fetchResult());
    }

    private Result fetchResult() {
        String authToken = NetworkUtil.authTokenRequested();
        Result result = new Result();
        // The email sharing is always fetched; the people sharing only when people were given, and
        // is otherwise left null in the Result.
        result.mEmailSharing = SharingNetworkUtil.fetchSharingForEmails(authToken, mOrgId, mConversation, getContext());
        if (mPeople != null) {
            result.mPeopleSharing = SharingNetworkUtil.fetchSharingForPeople(authToken, mOrgId, mPeople, getContext());
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered as-is, without reloading.
        if (mResult != null) {
            deliverResult(mResult);
            return;
        }

        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Reset cancels an in-flight load but keeps mResult, so a later start delivers the old
        // result.
        super.onReset();

        onStopLoading();
    }

    /**
     * Holder for both fetches; either list may be null.
     */
    public static class Result {
        public List<EventSharingSettingsDTO> mEmailSharing;
        public List<UrnContentSharingSettingDTO> mPeopleSharing;

        /**
         * Only the first email entry is consulted; a null or empty list gives UNDECIDED.
         */
        public SharingMarkerState getFirstMarkerState() {
            return (mEmailSharing == null || mEmailSharing.isEmpty())
                       ? SharingMarkerState.UNDECIDED
                       : mEmailSharing.get(0).state;
        }

        public String getEventKey() {
            // The event key comes from the first email entry, or is null when there is none.
            return (mEmailSharing == null || mEmailSharing.isEmpty()) ? null : mEmailSharing.get(0).eventKey;
        }
    }
}
