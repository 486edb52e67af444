/*
 * Connects a LoaderManager to the sharing-settings loader and keeps the last successful bulk
 * result for the UI to query. onCreateLoader reads the request parameters from the Bundle.
 * onLoadFinished stores the result on status 1 and then notifies the registered DataSetObservers.
 * Those observers re-read the state through the getters. Until a status-1 result arrives, the
 * getters return null and isSharingStatusSupported returns false.
 */
package com.calvovik.android.salesforce;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvovik.android.data.model.Resource;
import com.calvovik.crmprovider.dto.client.CrmBulkEventSharingResultDTO;
import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingResultDTO;

import java.util.ArrayList;
import java.util.Map;

public class SalesforceSharingSettingsLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<Resource<CrmBulkEventSharingResultDTO>> {

    /**
     * Each loader this class creates is given this context.
     */
    private final Context mContext;
    /**
     * Stays 0 until a status-1 result with data arrives.
     */
    private int mHttpResponseCode = 0;
    /**
     * Shared state that every getter reads; it is replaced only when a status-1 resource arrives.
     */
    private CrmBulkEventSharingResultDTO mBulkEventSharingResult = null;
    /**
     * Observers are notified only after a status-1 result, never on errors.
     */
    private DataSetObservable mObservable = new DataSetObservable();

    public SalesforceSharingSettingsLoaderCallbacks(Context context) {
        mContext = context;
    }

    @Override
    public Loader<Resource<CrmBulkEventSharingResultDTO>> onCreateLoader(int id, Bundle args) {
        // The args must not be null. A missing key gives null; for either id or for eventIds, that
        // makes the loader return error status 4.
        String salesforceDataSourceId = args.getString("salesforceDataSourceId");
        String emailDataSourceId = args.getString("emailDataSourceId");
        ArrayList<String> eventIds = args.getStringArrayList("eventIds");
        String eventIdType = args.getString("eventIdType");
        return new SalesforceSharingSettingsLoader(mContext, salesforceDataSourceId, emailDataSourceId,
            eventIds, eventIdType);
    }

    @Override
    public void onLoadFinished(Loader<Resource<CrmBulkEventSharingResultDTO>> loader, Resource<CrmBulkEventSharingResultDTO> resource) {
        switch (resource.mStatus) {

            case 1: {
                // The cache is overwritten even when the data is null, which clears any earlier
                // result.
                mBulkEventSharingResult = resource.getData();
                if (mBulkEventSharingResult != null) {
                    mHttpResponseCode = mBulkEventSharingResult.getHttpResponseCode();
                    // The status message is built but not used
                    new StringBuilder().append(mHttpResponseCode).append(": ")
                        .append(mBulkEventSharingResult.getErrorMessage());
                }
                // The notification follows the cache update, so observers already see the new
                // result when they re-query.
                mObservable.notifyChanged();
                break;
            }
            // These statuses change neither the cached result nor the response code, and no
            // observer is notified.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                if (resource.getError() != null) {
                    resource.getError().toString();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The cached result is kept when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Resource<CrmBulkEventSharingResultDTO>> loader) {
    }

    /**
     * Returns true only when the status is a key in the options map and maps to TRUE. With
     * {"Private": true, "Public": false}, "Public", an unknown status and an empty string all give
     * false.
     */
    public boolean isSharingStatusSupported(String sharingStatus) {
        Map<String, Boolean> sharingAvailableOptions = getSharingAvailableOptions();
        if (sharingAvailableOptions != null && !TextUtils.isEmpty(sharingStatus)) {
            Boolean bool = sharingAvailableOptions.get(sharingStatus);
            if (bool != null && bool) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null before any successful load, and also when the cached result holds no options.
     */
    public Map<String, Boolean> getSharingAvailableOptions() {
        if (mBulkEventSharingResult != null) {
            return mBulkEventSharingResult.getAvailableOptions();
        }
        return null;
    }

    public Map<String, CrmCollaborationGroupDTO> getActivityGroups() {
        if (mBulkEventSharingResult != null) {
            return mBulkEventSharingResult.getActivityGroups();
        }
        return null;
    }

    /**
     * Looks up the result for one event by message id; it is null when no result is cached, the
     * message id is empty, or the id is absent.
     */
    public CrmEventSharingResultDTO getEventSharingResultByMessageId(String messageId) {
        if (mBulkEventSharingResult != null && mBulkEventSharingResult.getEventSharingResults() != null
            && !TextUtils.isEmpty(messageId)) {
            return mBulkEventSharingResult.getEventSharingResults().get(messageId);
        }
        return null;
    }

    /**
     * Register before the load finishes, or the change notification is missed and the getters have
     * to be polled.
     */
    public void registerObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
