/*
 * Counts CRM records for a set of senders on a background thread. loadInBackground returns null
 * when there are no senders. Otherwise it returns a Result whose count stays 0 unless preferences
 * mark the organization as Salesforce and a lookup for the senders other than the user's own
 * address returns data.
 */
package com.android.mail;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Loads CRM Info (like record counts) for the senders.
 */
public class RIQCrmInfoLoader extends AsyncTaskLoader<RIQCrmInfoLoader.Result> {
    private final List<String> mSenders;
    private final String mOwnEmail;

    public RIQCrmInfoLoader(Context context, Set<String> senders, String ownEmail) {
        super(context);
        // The set is copied into a list, so later changes to the caller's set do not affect the
        // load; a null set throws here.
        mSenders = new ArrayList<String>(senders);
        mOwnEmail = ownEmail;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Result loadInBackground() {
        if (mSenders == null || mSenders.isEmpty()) {
            // Callers must handle this null result, which differs from a Result with a count of 0.
            return null;
        }

        Result result = new Result();
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            loadSalesforceContactInfo(getContext(), mSenders, mOwnEmail, result);
        }

        return result;
    }

    private static void loadSalesforceContactInfo(Context context, List<String> senders,
            String ownEmail, Result result) {
        List<String> others = new ArrayList<String>(senders);
        // The list comes from a set, so at most one entry equals ownEmail and removing it leaves
        // only other senders.
        others.remove(ownEmail);
        if (others.isEmpty()) {
            return; // Nothing to query
        }

        // Prepare a lookup query for all users in senders.
        CrmQueryDTO query = SalesforceUtil.buildCrmQueryForLookup(context, others);

        // We just need the record counts for now.
        // TODO: Cache these for a short period and eject
        // this info when the thread is opened.
        query.setCountsOnly(true);

        // This call runs synchronously on the loader thread with the stored organization id; a
        // response without data leaves the count at 0.
        Resource<SalesforceCrmResponse> response = SalesforceNetworkUtil
                .queryCrmData(RIQDefaultSharedPreferences.getInstance(context).getOrganizationId(),
                        query);
        if (response.getData() != null) {
            result.mRecordCount = response.getData().mSize;
        }
    }

    public static class Result {
        /**
         * Records reported by the query; 0 covers both none found and no query made.
         */
        public int mRecordCount = 0;
    }
}
