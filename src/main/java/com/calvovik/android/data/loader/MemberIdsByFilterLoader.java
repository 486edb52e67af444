/*
 * Requests one page of an entity list's members, filtered by status values, owner values and a
 * text query, and sorted by recency. The status and owner field ids are looked up for the list,
 * mapped to the selected values, and sent together with the paging offset and limit. The result is
 * whatever EntityListsNetworkUtil returns, null included. Every start forces a fresh load.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.EntityListFields;
import com.calvovik.dto.client.ColumnDescriptionDTO;
import com.calvovik.dto.client.GridMembersDTO;
import com.calvovik.dto.client.ListFilterStateDTO;
import com.calvovik.dto.client.utils.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberIdsByFilterLoader extends AsyncTaskLoader<GridMembersDTO> {

    private final List<String> mFieldFiltersStatusList;
    private final List<String> mFieldFiltersOwnerList;
    private final String mQuery;
    private final String mListId;
    private final int mLimit;
    private final int mOffset;
    private final String mQueryId;

    public MemberIdsByFilterLoader(Context context, String listId, List<String> fieldFiltersStatusList,
                                   List<String> fieldFiltersOwnerList, String query, String queryId,
                                   int offset, int limit) {
        super(context);
        mListId = listId;
        mFieldFiltersStatusList = fieldFiltersStatusList;
        mFieldFiltersOwnerList = fieldFiltersOwnerList;
        mQuery = query;
        mOffset = offset;
        mQueryId = queryId;
        mLimit = limit;
    }

    @Override
    public GridMembersDTO loadInBackground() {
        GridMembersDTO gridMembers = null;

        Context context = getContext();
        String authToken = NetworkUtil.authTokenRequested();

        final ListFilterStateDTO listFilterState = new ListFilterStateDTO();

        HashMap<String, List<String>> fieldFiltersMap = new HashMap<>();
        // Both field ids are looked up by list id, so the filter keys differ from one list to
        // another.
        String fieldFilterIdStatus = EntityListFields.getStatusFieldId(mListId, context);

        String fieldFilterIdOwner = EntityListFields.getOwnerFieldId(mListId, context);

        // If both lookups return the same id, the owner values overwrite the status values. Null
        // ids and null value lists go into the HashMap as they are.
        fieldFiltersMap.put(fieldFilterIdStatus, mFieldFiltersStatusList);
        fieldFiltersMap.put(fieldFilterIdOwner, mFieldFiltersOwnerList);

        listFilterState.setFieldFilters(fieldFiltersMap);
        listFilterState.setQuery(mQuery);

        // Add sorting order here.
        ColumnDescriptionDTO columnDescriptionDTO = new ColumnDescriptionDTO(ColumnDescriptionDTO.ColumnType.RECENCY, "");
        Pair<ColumnDescriptionDTO, Boolean> columnDescriptionDTOBooleanPair = new Pair<ColumnDescriptionDTO, Boolean>(columnDescriptionDTO, Boolean.TRUE);
        // The request takes a nested pair: the filter state first, then the sort column together
        // with its flag.
        Pair<ListFilterStateDTO, Pair<ColumnDescriptionDTO, Boolean>> filterStringDtoPair = new Pair<ListFilterStateDTO, Pair<ColumnDescriptionDTO, Boolean>>(listFilterState, columnDescriptionDTOBooleanPair);

        // Make the network call
        gridMembers = EntityListsNetworkUtil.getPagedEntityListMembers(authToken, mListId, mQueryId, filterStringDtoPair, mOffset, mLimit, getContext());

        return gridMembers;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
