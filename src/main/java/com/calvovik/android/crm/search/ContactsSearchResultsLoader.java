/*
 * Runs a contact search for the query on a background thread, choosing the source by search type,
 * and reloads every time the loader starts. Type 0 searches recipients through
 * Recipients.searchPerson. Type 2 sends a CRM search limited to contacts. Any other type searches
 * accounts in the organization address book, asking for 10 results, and removes entries without an
 * id.
 */
package com.calvovik.android.crm.search;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.android.data.providers.Recipients;
import com.calvovik.crmprovider.dto.client.CrmSearchDTO;
import com.calvovik.dto.client.CompanyContactDTO;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactsSearchResultsLoader extends AsyncTaskLoader<List> {

    private Context mContext;
    private int mSearchType;
    private String mQuery;

    public ContactsSearchResultsLoader(Context context,
                                       int searchType,
                                       String query) {
        super(context);
        mContext = context;
        mSearchType = searchType;
        mQuery = query;
    }

    @Override
    public List loadInBackground() {
        return performSearch(mContext, mSearchType, mQuery);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    private static List performSearch(Context context, int searchType, String query) {
        final String authToken = NetworkUtil.authTokenRequested();
        // This address book id is read for every search type, but only the default branch passes
        // it on.
        final String organizationId =
                RIQDefaultSharedPreferences.getInstance(context).getOrganizationAddressBookId();

        switch (searchType) {
            default:
                List<CompanyContactDTO> result =
                        NetworkUtil.searchAccount(authToken, query, organizationId, 10, context);
                // Entries without an id are removed from the list in place through the iterator,
                // so the returned list holds only entries with ids.
                for (Iterator<CompanyContactDTO> iterator = result.iterator(); iterator.hasNext(); )
                    if (iterator.next().getId() == null) iterator.remove();
                return result;
            case 0:
                return Recipients.searchPerson(query, context);
            case 2:
                // Only start searching if at least 2 chars.
                if (query.length() < 2) {
                    return Collections.emptyList();
                }
                // The CRM search carries the raw query, is restricted to the Contact type, and is
                // scoped to the organization id stored in preferences.
                CrmSearchDTO searchDto = new CrmSearchDTO();
                searchDto.setQuery(query);
                searchDto.setTypes(Collections.singletonList("Contact"));
                String sfOrganizationId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationId();
                Resource<SalesforceCrmResponse> response =
                        SalesforceNetworkUtil.search(sfOrganizationId, searchDto);

                // A missing response body or contact list gives an empty list, so callers never
                // receive null from this branch.
                if (response.getData() == null || response.getData().mContacts == null) {
                    return Collections.emptyList();
                }
                return response.getData().mContacts;
        }
    }

}
