/*
 * Loads list-info records for one person, one company contact or a set of kids. It then keeps only
 * the records that belong to the given organization and normalizes their member names. The
 * filtered list is cached in mEntityListInfoList: a start delivers it again without a network
 * call, and reset clears it so the next start loads again. The constructor used decides which
 * lookup runs.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.EntityListInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListInfoLoader extends AsyncTaskLoader<List<EntityListInfoDTO>> {
    /**
     * Holds the last result, where null means nothing has been loaded yet or the loader was reset.
     * onStartLoading checks it to choose between delivering it again and starting a new load.
     */
    private List<EntityListInfoDTO> mEntityListInfoList;
    private final String mPersonId;
    private final String mCompanyContactId;
    private final String mOrganizationId;
    private final List<String> mKids;

    public ListInfoLoader(Context context, String orgId, String personId, String companyContactId) {
        super(context);
        mOrganizationId = orgId;
        mPersonId = personId;
        mCompanyContactId = companyContactId;
        // This constructor never sets kids, so if both ids are empty the load falls through to the
        // error branch.
        mKids = null;
        mEntityListInfoList = null;
    }

    public ListInfoLoader(Context context, String orgId, List<String> kids) {
        super(context);
        mOrganizationId = orgId;
        mPersonId = null;
        mCompanyContactId = null;
        mKids = kids;
        mEntityListInfoList = null;
    }

    @Override
    public List<EntityListInfoDTO> loadInBackground() {
        String authToken = NetworkUtil.authTokenRequested();
        List<EntityListInfoDTO> entityListInfoDTOs;
        // The lookups are tried in priority order: a non-empty person id first, then a non-empty
        // company contact id, then a non-null kids list, even an empty one.
        if (!TextUtils.isEmpty(mPersonId)) {
            entityListInfoDTOs = NetworkUtil.getListInfoByPersonId(authToken, mPersonId, getContext());
        } else if (!TextUtils.isEmpty(mCompanyContactId)) {
            entityListInfoDTOs = NetworkUtil.getListInfoByCompanyContactId(authToken, mCompanyContactId, getContext());
        } else if (mKids != null) {
            Map<String, List<EntityListInfoDTO>> listInfoDtosMap = EntityListsNetworkUtil.getListInfoByKids(authToken, mKids, getContext());
            // The initial capacity is the number of map entries, not the number of items. Every
            // non-null value list is merged into one flat list in the map's iteration order.
            entityListInfoDTOs = new ArrayList<>(listInfoDtosMap.size());
            for (Map.Entry<String, List<EntityListInfoDTO>> entry : listInfoDtosMap.entrySet()) {
                if (entry.getValue() != null)
                    entityListInfoDTOs.addAll(entry.getValue());
            }
        } else {
            Log.e("ListInfoLoader", "Attempting to load list info with neither mKid nor person id");
            entityListInfoDTOs = null;
        }

        /*
        We only keep the list info corresponding to this organization,
        and collapse runs of whitespace in each member name into a single space.
         */
        mEntityListInfoList = new ArrayList<>();
        // Even a null lookup result produces an empty, non-null list. onStartLoading will
        // therefore deliver that empty list again rather than reload it.
        if (entityListInfoDTOs != null) {
            for (EntityListInfoDTO entityListInfoDTO : entityListInfoDTOs) {
                if (entityListInfoDTO == null) continue;
                // Null entries, and records whose organization id differs or is null, are dropped.
                // If mOrganizationId is null, every record is dropped.
                if (mOrganizationId != null && mOrganizationId.equals(entityListInfoDTO.getOrganizationId())) {
                    mEntityListInfoList.add(entityListInfoDTO);
                }
            }
        }
        for (int i=0; i<mEntityListInfoList.size(); i++) {
            EntityListInfoDTO entityListInfoDTO = mEntityListInfoList.get(i);
            // For example, "Alpha  \t Beta" becomes "Alpha Beta". The DTOs are changed in place,
            // so the objects returned by the network helper are changed too.
            if (!TextUtils.isEmpty(entityListInfoDTO.getMemberName()))
                entityListInfoDTO.setMemberName(entityListInfoDTO.getMemberName().replaceAll("\\s+", " "));
        }

        return mEntityListInfoList;
    }

    @Override
    protected void onStartLoading() {
        if (mEntityListInfoList != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mEntityListInfoList);
        } else {
            // Otherwise, force an asynchronous load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        // Clearing the cache after cancelling makes the next start fetch fresh data.
        mEntityListInfoList = null;
    }
}
