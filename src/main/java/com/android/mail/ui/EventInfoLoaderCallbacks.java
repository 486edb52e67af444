/*
 * Builds an EventInfoLoader from each argument bundle and caches every finished result by message
 * id, so callers can look up an invite's event and status. Registered observers are notified each
 * time a non-null result arrives. onCreateLoader records which message id each loader id serves,
 * and onLoadFinished needs that mapping to file the result under the right message.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseArray;

import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;

import java.util.HashMap;
import java.util.Map;

public class EventInfoLoaderCallbacks implements LoaderManager.LoaderCallbacks<EventInfoLoader.Result> {

    private Context mContext;
    private DataSetObservable mObservable = new DataSetObservable();
    private final SparseArray<Long> mMessageIds = new SparseArray<>(); // by loader id
    private final Map<Long, EventInfoLoader.Result> mResults = new HashMap<>(); // by message id

    public EventInfoLoaderCallbacks(Context context) {
        mContext = context;
    }

    @Override
    public Loader<EventInfoLoader.Result> onCreateLoader(int id, Bundle args) {
        // Without args the loader has no account or invite, so its result carries an empty event,
        // or the network error status when offline.
        if (args != null) {
            // The invite info must be stored under "inviteInfo" and the account under "account" in
            // the args bundle, and the invite's message id under "messageId".
            mMessageIds.put(id, args.getLong("messageId"));
            PackedString inviteInfo = new PackedString(args.getString("inviteInfo"));
            Account account = args.getParcelable("account");
            return new EventInfoLoader(mContext, inviteInfo, account);
        }
        return new EventInfoLoader(mContext, null, null);
    }

    @Override
    public void onLoadFinished(Loader<EventInfoLoader.Result> loader, EventInfoLoader.Result result) {
        if (result != null) {
            // A later result for the same message replaces the earlier one before observers are
            // told.
            mResults.put(mMessageIds.get(loader.getId()), result);
            mObservable.notifyChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<EventInfoLoader.Result> loader) {
    }

    public void registerObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Returns null until a result for this message has been delivered.
     */
    public CalendarEvent getCalendarEvent(long messageId) {
        final EventInfoLoader.Result result = mResults.get(messageId);
        return result != null ? result.eventData : null;
    }

    /** 0 is success (or nothing loaded yet), otherwise an error code. */
    public int getResultStatus(long messageId) {
        final EventInfoLoader.Result result = mResults.get(messageId);
        return result != null ? result.resultStatus : 0;
    }
}
