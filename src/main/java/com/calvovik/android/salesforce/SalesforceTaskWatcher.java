/*
 * Counts the user's open Salesforce tasks plus suggested follow-ups and reports the sum to a
 * Listener, using two loaders on the LoaderManager it is given. startWatching zeroes both counts
 * and restarts the task query. When that finishes, the task count is set and the follow-up loader
 * is restarted. Only when the follow-up load finishes does the listener receive the total, so each
 * report holds both counts. stopWatching zeroes the counts and destroys both loaders.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.loader.TaskLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceFollowUpTasksDTO;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.util.LinkedHashSet;

public class SalesforceTaskWatcher {

    public interface Listener {
        void onTaskCountChange(int newCount);
    }

    private Context mContext;
    private LoaderManager mLoaderManager;
    private Listener mListener;
    private int mTasksCount;
    private int mSuggestedFollowUpsCount;
    /**
     * Ids 11 and 12 differ from the 0 and 1 used by SalesforceTaskListFragment.
     */
    private static final int TASK_LIST_LOADER_ID = 11;
    private static final int SUGGESTED_FOLLOW_UP_LOADER_ID = 12;
    private final TaskCountLoader mTaskCountLoader = new TaskCountLoader();

    public SalesforceTaskWatcher(Context context, LoaderManager loaderManager, Listener listener) {
        mContext = context;
        mLoaderManager = loaderManager;
        mListener = listener;
    }

    public void startWatching() {
        resetCounts();
        mLoaderManager.restartLoader(TASK_LIST_LOADER_ID, null, mTaskCountLoader);
    }

    public void stopWatching() {
        resetCounts();
        mLoaderManager.destroyLoader(TASK_LIST_LOADER_ID);
        mLoaderManager.destroyLoader(SUGGESTED_FOLLOW_UP_LOADER_ID);
    }

    public int getTasksCount() {
        // Example: 4 tasks and 2 follow-ups report 6.
        return mTasksCount + mSuggestedFollowUpsCount;
    }

    private void resetCounts() {
        mTasksCount = 0;
        mSuggestedFollowUpsCount = 0;
    }

    private class TaskCountLoader implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            switch (id) {
                case TASK_LIST_LOADER_ID:
                    CrmQueryDTO query = new CrmQueryDTO();

                    LinkedHashSet<String> types = new LinkedHashSet<>(1);
                    types.add("Task");
                    query.setTypesString(types);

                    return new SalesforceRecordsLoader(mContext, RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId(), query);
                case SUGGESTED_FOLLOW_UP_LOADER_ID:
                    String userId = RIQAccount.getProfileId(mContext);
                    boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(mContext).isSalesforceOrganization();
                    return new TaskLoader(mContext, userId, isSalesforce, TasksNetworkUtil.TYPE_SUGGESTED);
                default:
                    throw new IllegalArgumentException("unknown loader id " + id);
            }
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            switch (loader.getId()) {
                case TASK_LIST_LOADER_ID:
                    Resource<SalesforceCrmResponse> salesforceUserDetailsResource = (Resource<SalesforceCrmResponse>) data;
                    SalesforceCrmResponse response = salesforceUserDetailsResource.getData();
                    // With no response or no task list the earlier count stays, which is 0 right
                    // after startWatching.
                    if (response != null && response.mTasks != null) {
                        mTasksCount = response.mTasks.size();
                    }
                    // Restarting the follow-up loader here chains the two loads, so the listener
                    // is not called until both have finished.
                    mLoaderManager.restartLoader(SUGGESTED_FOLLOW_UP_LOADER_ID, null, mTaskCountLoader);
                    break;
                case SUGGESTED_FOLLOW_UP_LOADER_ID:
                    SalesforceFollowUpTasksDTO followUpTasks = (SalesforceFollowUpTasksDTO) data;
                    // A null follow-up list keeps the earlier count.
                    if(followUpTasks.getTasks() != null) {
                        mSuggestedFollowUpsCount = followUpTasks.getTasks().size();
                    }
                    mListener.onTaskCountChange(getTasksCount());
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // do nothing
        }
    }

}
