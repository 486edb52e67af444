/*
 * Loads recent entries on a background thread and forces a fresh load each time the loader starts.
 * Search type 0 returns the recent recipients stored in preferences. Any other type fetches
 * company contacts for the given ids and reorders them to follow the order of those ids. A null id
 * list is treated as empty.
 */
package com.calvovik.android.crm.search;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.AbstractDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ContactsSearchRecentsLoader extends AsyncTaskLoader<List> {
    private int mSearchType;
    private final List<String> mIds;

    public ContactsSearchRecentsLoader(Context context, int searchType, List<String> ids) {
        super(context);
        mSearchType = searchType;
        mIds = ids != null ? ids : Collections.<String>emptyList();
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start runs loadInBackground again.
        forceLoad();
    }

    @Override
    public List loadInBackground() {
        return performRecentsSearch(getContext(), mSearchType, mIds);
    }

    private List performRecentsSearch(Context context, int searchType, List<String> ids) {
        String authToken = NetworkUtil.authTokenRequested();
        switch (searchType) {
            default:
                return sortRecents(ids,
                        NetworkUtil.fetchCompanyContacts(authToken, 0, ids, false, context));
            case 0:
                return RIQDefaultSharedPreferences.getInstance(context).getRecentRecipients();
        }
    }

    /**
     * Puts each fetched item at the index of its id in ids, then drops the null slots left by ids
     * that had no result. For example, ids [b, a] with results {a, b} give [b, a], and ids [b, c,
     * a] with results {a, b} also give [b, a].
     */
    private static List sortRecents(List<String> ids, Set<? extends AbstractDTO> result) {
        List<String> idList = new ArrayList<>(ids);
        AbstractDTO[] sortedResult = new AbstractDTO[idList.size()];
        for (int i = 0; i < result.size(); i++) {
            AbstractDTO current = (AbstractDTO) result.toArray()[i];
            sortedResult[idList.indexOf(current.getId())] = current;
        }
        List list = new ArrayList(Arrays.asList(sortedResult));
        list.removeAll(Collections.singleton(null));
        return list;
    }
}
