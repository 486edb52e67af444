/*
 * Shows the user's open Salesforce tasks and suggested follow-ups in one list, fed by two loaders
 * that are created in onResume and destroyed in onPause. Tasks checked off in the adapter collect
 * in its closed set and go out as one status update on refresh or pause. A successful upload
 * reloads the task list, and that reload clears the closed set. A filter bottom sheet narrows the
 * open tasks to all, due today or earlier, or overdue. Click handlers attached to adapter rows
 * open, create, accept or dismiss tasks, and after each load the remaining count goes to the
 * host's SalesforceTaskWatcher.Listener.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.loader.TaskLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceFollowUpTasksDTO;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.crmprovider.dto.client.CrmUpdateRequestDTO;
import com.calvovik.dto.client.TaskDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Request;

import retrofit2.Response;

public class SalesforceTaskListFragment extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SalesforceTaskListAdapter.Listener, SalesforceTasksFilterBottomSheetListener {

    private static final int TASK_LIST_LOADER_ID = 0;
    private static final int SUGGESTED_FOLLOW_UP_LOADER_ID = 1;

    private SwipeRefreshLayout mRefreshLayout;
    private SalesforceTaskListAdapter mTaskListAdapter;
    /**
     * Last item count the adapter reported through onAdapterItemCountChange; onLoadFinished adds
     * it to the task count to decide whether the done label shows.
     */
    private int mRecyclerViewItemCount;
    private TextView mDoneLabel;
    private RIQFragmentHost mRIQFragmentHost;
    private Activity mActivity;
    /**
     * Master list of open tasks from the latest task-list load; the filters read from it. It
     * starts empty and each task-list load replaces it.
     */
    private List<CrmTaskDTO> mSalesforceAllOpenTasks = new ArrayList<>();
    /**
     * Taken from the host only on the first attach; later attaches keep the same listener.
     */
    private SalesforceTaskWatcher.Listener mListener;

    public static SalesforceTaskListFragment newInstance() {
        return new SalesforceTaskListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host is not an Activity that implements
        // RIQFragmentHost.
        mRIQFragmentHost = (RIQFragmentHost) context;
        mActivity = (Activity) context;
        if(mListener == null) {
            if (context instanceof SalesforceTaskWatcher.Listener) {
                mListener = (SalesforceTaskWatcher.Listener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_salesforce_task_list, container, false);

        mRefreshLayout = v.findViewById(R.id.sfdc_task_refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.color_primary);

        mDoneLabel = v.findViewById(R.id.sfdc_task_list_done_label);

        FloatingActionButton fab = v.findViewById(R.id.sfdc_task_list_new_task_fab);
        fab.setOnClickListener(this);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                R.color.salesforce_tasks_fab_color)));

        RecyclerView recyclerView = v.findViewById(R.id.sfdc_task_list);
        WorkaroundLinearLayoutManager layoutManager = new WorkaroundLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        mTaskListAdapter = new SalesforceTaskListAdapter(getContext(), this);
        recyclerView.setAdapter(mTaskListAdapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner stays on until the first task-list result arrives in onLoadFinished.
        mRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.tasks_list_toolbar_title);
        // initLoader reuses a loader that already has this id and redelivers its data, but onPause
        // destroys both, so each resume starts fresh loads.
        getLoaderManager().initLoader(TASK_LIST_LOADER_ID, null, this);
        getLoaderManager().initLoader(SUGGESTED_FOLLOW_UP_LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        // The loaders are destroyed before updateCompletedTasks, so its getLoader checks find
        // nothing and no reload starts while paused; pending closed tasks are still uploaded.
        getLoaderManager().destroyLoader(TASK_LIST_LOADER_ID);
        getLoaderManager().destroyLoader(SUGGESTED_FOLLOW_UP_LOADER_ID);

        updateCompletedTasks();

        super.onPause();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case TASK_LIST_LOADER_ID:
                // The query asks only for records of type "Task".
                CrmQueryDTO query = new CrmQueryDTO();

                LinkedHashSet<String> types = new LinkedHashSet<>(1);
                types.add("Task");
                query.setTypesString(types);

                return new SalesforceRecordsLoader(getContext(), RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId(), query);
            case SUGGESTED_FOLLOW_UP_LOADER_ID:
                // Suggested follow-ups are requested for the signed-in profile id.
                String userId = RIQAccount.getProfileId(getActivity());
                boolean isSalesforce = RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization();
                return new TaskLoader(getContext(), userId, isSalesforce, TasksNetworkUtil.TYPE_SUGGESTED);
            default:
                // Only ids 0 and 1 are ever passed to the LoaderManager from this fragment.
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case TASK_LIST_LOADER_ID:
                // mStatus 1 carries data and 2 shows the no-connection snackbar. Any other status
                // leaves response null, and the list is then emptied.
                Resource<SalesforceCrmResponse> salesforceUserDetailsResource = (Resource<SalesforceCrmResponse>) data;
                SalesforceCrmResponse response = null;

                switch (salesforceUserDetailsResource.mStatus) {
                    case 1:
                        response = salesforceUserDetailsResource.getData();
                        break;
                    case 2:
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), getString(R.string.no_internet_connection_warning_msg), R.color.coral_minus1, -1);
                        break;
                }

                // When the load gives no data, the master list becomes a new empty list rather
                // than keeping stale tasks.
                mSalesforceAllOpenTasks = response != null ? response.mTasks : new ArrayList<>();

                // The closed set is cleared before the new list is shown, so tasks that
                // updateCompletedTasks already sent are not sent again on the next pause or
                // refresh.
                mTaskListAdapter.resetSalesforceClosedTasks();
                // The same list is passed as both the shown and the full set with filter 0, so any
                // filter chosen before the reload goes back to showing all.
                mTaskListAdapter.setSalesforceTasks(mSalesforceAllOpenTasks, mSalesforceAllOpenTasks, 0);
                mRefreshLayout.setRefreshing(false);

                if (response != null) {
                    // Example: with an item count of 1 and 0 tasks the sum is 1 and the label
                    // shows; any task makes the sum larger and hides it. When there is no response
                    // the label is left as it is.
                    mDoneLabel.setVisibility(mRecyclerViewItemCount + response.mTasks.size() == 1 ? View.VISIBLE : View.GONE);
                }
                break;
            case SUGGESTED_FOLLOW_UP_LOADER_ID:
                SalesforceFollowUpTasksDTO salesforceFollowUpTasks = (SalesforceFollowUpTasksDTO) data;
                // Follow-up tasks, their persons and the image URL map reach the adapter as three
                // separate setters.
                mTaskListAdapter.setSuggestedFollowUps(salesforceFollowUpTasks.getTasks());
                mTaskListAdapter.setPersons(salesforceFollowUpTasks.getPersons());
                mTaskListAdapter.setImageUrlsMap(salesforceFollowUpTasks.getContactIQImageUrlMap());
                break;
        }
        // Runs after either loader finishes, so an early report counts only what the adapter holds
        // at that moment.
        notifyTaskCountListener();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // do nothing
    }

    @Override
    public void onRefresh() {
        updateCompletedTasks();
        // updateCompletedTasks already restarts the task-list loader, either at once or after the
        // upload succeeds, so only the follow-up loader is restarted here.
        getLoaderManager().restartLoader(SUGGESTED_FOLLOW_UP_LOADER_ID, null, SalesforceTaskListFragment.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.salesforce_task_card_item_container:
                //mrriq tracking
                TrackingClient.logClick("view_task", "salesforce_tasks");

                // The tag is the CrmTaskDTO that onTaskCreated stored on the row.
                showSalesforceTaskFragment((CrmTaskDTO) v.getTag());
                break;
            case R.id.sfdc_task_list_new_task_fab:
                //mrriq tracking
                TrackingClient.logClick("create_new_task", "salesforce_tasks");

                //open SalesforceCreateRecordActivity with the own address as owner
                ArrayList<String> ownerMailAddress = new ArrayList<>(Collections.singletonList(RIQAccount.getEMailAddress(getActivity())));
                // The list holds a single owner address: the signed-in account's e-mail.
                SalesforceCreateRecordActivity.startAddRecords(getContext(), ownerMailAddress, 5);
                break;
            case R.id.suggested_fup_add_to_sfdc:
                //mrriq tracking
                TrackingClient.logClick("add_follow_up_to_tasks", "salesforce_tasks");

                // The tag is the suggestion that onSuggestedFollowUpCreated stored; a button
                // without a tag does nothing.
                if (v.getTag() != null) {
                    mTaskListAdapter.onCreateTask((TaskDTO) v.getTag());
                }
                break;
            case R.id.suggested_fup_dismiss:
                //mrriq tracking
                TrackingClient.logClick("dismiss_follow_up", "salesforce_tasks");

                if (v.getTag() != null) {
                    mTaskListAdapter.onDismissSuggestedFollowUp((TaskDTO) v.getTag());
                }
                break;

            case R.id.salesforce_task_deep_link_item:
                // Tracking Click Event for editing tasks
                TrackingClient.logClick("edit_tasks", "salesforce_tasks");

                SalesforceUtil.launchSalesforceActivity(getActivity(), SalesforceUtil.SALESFORCE1_URI_TASK);
                break;
        }
    }

    private void showSalesforceTaskFragment(CrmTaskDTO taskDTO) {
        SalesforceTaskFragment taskFragment;

        // A fragment already registered under this tag is reused; otherwise a new one is built
        // from the task converted by getParcelableCrmTaskDTO.
        taskFragment = (SalesforceTaskFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("salesforce_task_fragment");

        if (taskFragment == null) {
            taskFragment = SalesforceTaskFragment.newInstance(SalesforceTaskFragment.getParcelableCrmTaskDTO(taskDTO));
        }
        mRIQFragmentHost.getFragmentController()
                .showContentFragment(taskFragment, true, -1);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void onAdapterItemCountChange(int itemCount) {
        mRecyclerViewItemCount = itemCount;
        // While the spinner shows, the label is left for onLoadFinished to set once data arrives.
        if (!mRefreshLayout.isRefreshing()) {
            mDoneLabel.setVisibility(itemCount == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSuggestedFollowUpCreated(View itemView, TaskDTO suggestedFollowUp) {
        final View addToTasks = itemView.findViewById(R.id.suggested_fup_add_to_sfdc);
        final View doNotLike = itemView.findViewById(R.id.suggested_fup_dismiss);

        // Both buttons carry the same suggestion as their tag, so onClick can tell which follow-up
        // to add or dismiss.
        addToTasks.setTag(suggestedFollowUp);
        doNotLike.setTag(suggestedFollowUp);

        addToTasks.setOnClickListener(this);
        doNotLike.setOnClickListener(this);
    }

    @Override
    public void onTaskCreated(View itemView, CrmTaskDTO crmTaskDTO) {
        // The task is stored as the row's tag so that onClick can open it.
        itemView.setTag(crmTaskDTO);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onTaskFiltersIconClicked() {
        ArrayList<BottomSheetItem> taskListFilteringOptions = BottomSheetItem.fromArrayResources(getContext(),
                R.array.salesforce_tasks_filters_menu, 0, 0);
        BottomSheetDialogFragmentPicker filtersMenuBottomSheet =
                BottomSheetDialogFragmentPicker
                        .newStandardInstance(getString(R.string.salesforce_tasks_filter_menu_header),
                                taskListFilteringOptions, SalesforceTasksFilterBottomSheetListener.class, 0, null);

        // Making this fragment the target lets the picker, built with the filter listener
        // interface, report the chosen position to onTaskFilterItemSelected.
        filtersMenuBottomSheet.setTargetFragment(SalesforceTaskListFragment.this, 0);
        filtersMenuBottomSheet.show(getActivity().getSupportFragmentManager(), "TasksFilterMenu");
    }

    @Override
    public void onTaskFilterItemSelected(int pos) {
        //Removing closed tasks from salesforce tasks
        mSalesforceAllOpenTasks.removeAll(mTaskListAdapter.getSalesforceClosedTasks());

        List<CrmTaskDTO> filteredTasks = new ArrayList<>();
        Calendar today = Calendar.getInstance();

        switch (pos) {
            case 0:
                mTaskListAdapter.setSalesforceTasks(mSalesforceAllOpenTasks, mSalesforceAllOpenTasks, 0);
                break;
            case 1:
                for (CrmTaskDTO task : mSalesforceAllOpenTasks) {
                    // Tasks with no activity date (0 or less) are left out of filters 1 and 2.
                    if (task.getActivityDate() > 0) {
                        Calendar activityDate = Calendar.getInstance();
                        activityDate.setTimeInMillis(task.getActivityDate());
                        // The zone is switched to UTC after the millis are set, so year and day of
                        // year are read in UTC while today uses the default zone.
                        activityDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // Example: with today at day 100 of the year, a task on day 100 or earlier
                        // passes, and any task from an earlier year passes too.
                        if (activityDate.get(Calendar.YEAR) < today.get(Calendar.YEAR) ||
                                ((activityDate.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR)) &&
                                activityDate.get(Calendar.YEAR) == today.get(Calendar.YEAR))) {

                            filteredTasks.add(task);
                        }
                    }
                }
                mTaskListAdapter.setSalesforceTasks(filteredTasks, mSalesforceAllOpenTasks, 1);
                break;
            case 2:
                for (CrmTaskDTO task : mSalesforceAllOpenTasks) {
                    if (task.getActivityDate() > 0) {
                        Calendar activityDate = Calendar.getInstance();
                        activityDate.setTimeInMillis(task.getActivityDate());
                        activityDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // Strictly before today: with today at day 100, a task on day 100 is left
                        // out and day 99 passes.
                        if (activityDate.get(Calendar.YEAR) < today.get(Calendar.YEAR) ||
                                ((activityDate.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) &&
                                activityDate.get(Calendar.YEAR) == today.get(Calendar.YEAR))) {

                            filteredTasks.add(task);
                        }
                    }
                }
                mTaskListAdapter.setSalesforceTasks(filteredTasks, mSalesforceAllOpenTasks, 2);
                break;
        }
    }

    @Override
    public void onDeepLinkCreated(View itemView) {
        // Setting the ClickListener to Deep Link Item Row
        itemView.setOnClickListener(this);
    }

    private void updateCompletedTasks() {
        // This set is not cleared here; it empties only when the reload that follows a successful
        // upload reaches onLoadFinished.
        Set<CrmTaskDTO> completedTasks = mTaskListAdapter.getSalesforceClosedTasks();
        if (!completedTasks.isEmpty()) {
            CrmUpdateRequestDTO updateRequest = new CrmUpdateRequestDTO();
            updateRequest.setType("Task");

            //get the value to be set for the closed status
            String closedStatus = SalesforceMetadata.getTaskDefaultClosedStatus(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId());

            for (CrmTaskDTO task : completedTasks) {
                // The adapter's own task objects are changed in place before they are sent.
                task.setStatus(closedStatus);
            }
            // All closed tasks go out in a single update request.
            updateRequest.setTasks(completedTasks);

            NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class)
                    .updateCrmData(RIQDefaultSharedPreferences.getInstance(mActivity)
                            .getOrganizationId(), updateRequest).enqueue(new SimpleIQCallback<CrmCreateResponseDTO>() {
                @Override
                public void success(Request request, Response<CrmCreateResponseDTO> response) {
                    // After a pause the loader has been destroyed, or the fragment is detached, so
                    // no reload is started.
                    if (getActivity() != null && isAdded() &&
                            getLoaderManager().getLoader(TASK_LIST_LOADER_ID) != null) {
                        getLoaderManager().restartLoader(TASK_LIST_LOADER_ID, null, SalesforceTaskListFragment.this);
                    }
                    // The count is reported even when no reload happens.
                    notifyTaskCountListener();
                }

                @Override
                public void error(Resource<CrmCreateResponseDTO> errorResource) {
                    // This Method will call when network failure occurs. The closed tasks stay
                    // pending in the adapter, so the next refresh or pause sends them again.
                    if (getActivity() != null && isAdded() && getView() != null) {
                        mRefreshLayout.setRefreshing(false);
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), getString(R.string.no_internet_connection_warning_msg), R.color.coral_minus1, -1);
                    }
                }
            });
        } else {
            // With nothing to upload, the list is reloaded at once, but only while the fragment is
            // attached and its loader exists.
            if (getActivity() != null && isAdded() &&
                    getLoaderManager().getLoader(TASK_LIST_LOADER_ID) != null) {
                getLoaderManager().restartLoader(TASK_LIST_LOADER_ID, null, SalesforceTaskListFragment.this);
            }
        }
    }

    private void notifyTaskCountListener() {
        if(mListener != null) {
            // Example: 10 items, 2 headers and 3 closed tasks give 10 - 2 - 3 - 1 = 4.
            int taskCount = mTaskListAdapter.getItemCount() - mTaskListAdapter.getHeaderCount() - mTaskListAdapter.getSalesforceClosedTasks().size() - 1;
            mListener.onTaskCountChange(taskCount);
        }
    }

    @Override
    public void onCancelled(int pos) {
        // do nothing
    }

}
