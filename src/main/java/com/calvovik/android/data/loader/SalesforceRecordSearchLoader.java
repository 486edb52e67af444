/*
 * Runs a Salesforce record search off the main thread. The constructors capture the search inputs,
 * and loadInBackground copies them into a CrmSearchDTO and passes it with the data source id to
 * SalesforceNetworkUtil.search. The Resource that call returns is delivered unchanged.
 * onStartLoading forces a fresh load on every start, so no result is kept between starts.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.crmprovider.dto.client.CrmSearchDTO;

import java.util.Collections;
import java.util.List;

public class SalesforceRecordSearchLoader extends AsyncTaskLoader<Resource<SalesforceCrmResponse>> {
    private final String mQuery;
    /**
     * Never null: a null list given to the constructor is replaced by an empty list, so the DTO
     * always receives a list.
     */
    private final List<String> mTypes;
    private final boolean mIncludeCompanies;
    private final String mDataSourceId;
    private final String mLookupField;
    private final boolean mIsLightning;

    /**
     * Shorthand for a plain search, with no lookup field and the Lightning flag off.
     */
    public SalesforceRecordSearchLoader(final Context context,
                                        final String dataSourceId,
                                        final List<String> types,
                                        final String emailQuery,
                                        final boolean includeCompanies) {
        this(context, dataSourceId, types, emailQuery, includeCompanies, null, false);
    }

    public SalesforceRecordSearchLoader(final Context context,
                                        final String dataSourceId,
                                        final List<String> types,
                                        final String emailQuery,
                                        final boolean includeCompanies,
                                        final String lookupField,
                                        final boolean isLightning) {
        super(context);
        mTypes = types == null ? Collections.<String>emptyList() : types;
        mQuery = emailQuery;
        mDataSourceId = dataSourceId;
        mIncludeCompanies = includeCompanies;
        mLookupField = lookupField;
        mIsLightning = isLightning;
    }

    @Override
    public Resource<SalesforceCrmResponse> loadInBackground() {
        // A new DTO is built on each load, and emailQuery is sent unchanged as the query text.
        CrmSearchDTO dto = new CrmSearchDTO();
        dto.setQuery(mQuery);
        dto.setTypes(mTypes);
        dto.setIncludeCompanies(mIncludeCompanies);
        dto.setLookupField(mLookupField);
        dto.setLightning(mIsLightning);
        return SalesforceNetworkUtil.search(mDataSourceId, dto);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
