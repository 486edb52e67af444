/*
 * Shows one Salesforce task (subject, description, due date, the related "who" records in a list
 * and the single "what" record in a card) and lets the task's owner mark it complete. The task
 * arrives either as a parcelable in the arguments, which onCreateView renders at once, or as an id
 * that onActivityCreated hands to a view model whose LiveData feeds mTaskObserver. That observer
 * stores the task in mTask and calls updateViews, which reads mTask and the views bound in
 * onCreateView, so it cannot run before onCreateView. Clicks on the header, the what card and each
 * who card open a record, and the complete button sends an update request that, on success,
 * signals the React Native layer and leaves the screen.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.OfflineException;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.crmprovider.dto.client.CrmUpdateRequestDTO;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.chatter.reactnative.InboxReactNativeFragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Request;

import retrofit2.Response;

/**
 * The fragment is the click listener for the header, the complete button, the what card and every
 * who card made by the inner adapter, so onClick tells them apart by view id.
 */
public class SalesforceTaskFragment extends Fragment implements View.OnClickListener{

    private RecyclerView mWhosRecyclerView;
    private View mScrollView;
    private View mProgressBar;
    private TextView mDescriptionView;
    /**
     * Null until it comes from the arguments or from a successful load; updateViews, onResume and
     * onClick all read it.
     */
    private CrmTaskDTO mTask;
    private TextView mLabelRelatedView;
    private TextView mWhoTypeView;
    private ImageView mWhoImageView;
    private TextView mWhatTypeView;
    private ImageView mWhatImageView;
    private CardView mWhatCardView;
    private View mWhatSideBarView;
    private TextView mWhatTitle;
    private View mWhoDividerView;
    private TextView mDueDateLabel;
    private TextView mSubjectView;
    private TextView mDueLabel;
    /**
     * Object metadata for the current organization, keyed by type id; it supplies display names
     * for who and what types before the SalesforceUtil fallback is tried.
     */
    private Map<String, SalesforceCrmObject> mAllObjectsById;
    /**
     * Set once when the fragment object is built, so "today" and "overdue" are judged against that
     * moment, not against each render.
     */
    private Calendar mCurrentTime = Calendar.getInstance();
    /**
     * Holds a clone of the shared format, so the UTC zone set in onCreateView changes only this
     * copy.
     */
    private DateFormat mDueDateFormat;
    private FloatingActionButton mTaskCompletedFloatingActionButton;
    /**
     * Set only when no parcelable task was passed; a non-null value is what triggers the fetch in
     * onActivityCreated.
     */
    private String mTaskId;

    /**
     * Turns the loading states of the fetched task into UI: a spinner while loading, an error
     * snackbar on any of the error codes, and a full render on success.
     */
    private final Observer<Resource<CrmTaskDTO>> mTaskObserver = new Observer<Resource<CrmTaskDTO>>() {
        @Override
        public void onChanged(Resource<CrmTaskDTO> resource) {
            if (resource != null) {
                // status 0 = loading, 1 = success, 2..7 = error states
                switch (resource.mStatus) {
                    case 0:
                        dismissProgressBar();
                        // dismissProgressBar only hides the spinner, so showProgressBar must
                        // follow it to show the spinner and to hide the content and the button
                        // during the load.
                        showProgressBar();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dismissProgressBar();
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), getContext().getString(R.string.error_fetching_task_by_id), R.color.coral_minus1, Snackbar.LENGTH_LONG);
                        break;
                    case 1:
                        dismissProgressBar();
                        mTask = resource.getData();
                        // updateViews makes the scroll view visible again after showProgressBar
                        // made it invisible.
                        updateViews();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The content is made INVISIBLE, not GONE, so it keeps its layout space; only updateViews sets
     * it back to VISIBLE, so after an error the content stays hidden.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.INVISIBLE);
        mTaskCompletedFloatingActionButton.hide();
    }

    private void dismissProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Use this factory when the full task is already in hand; onCreate reads it back under the
     * same key and skips any network fetch.
     */
    public static SalesforceTaskFragment newInstance(SalesforceCrmTaskDTOParcelable task_parcelable) {
        SalesforceTaskFragment fragment = new SalesforceTaskFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("salesforce_task_parcelable", task_parcelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory when only the id is known; the task is then loaded through
     * SalesforceTaskViewModel once the activity exists.
     */
    public static SalesforceTaskFragment newInstance(String taskId) {
        SalesforceTaskFragment fragment = new SalesforceTaskFragment();
        final Bundle args = new Bundle(1);
        args.putString("salesforce_task_id", taskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            // The fragment must be built through one of the newInstance factories; a plain
            // constructor with no arguments fails here.
            throw new IllegalStateException("Bundle does not contain any data for Fragment use");
        }

        // A parcelable task wins: the id key is read only when no parcelable is present.
        mTask = args.getParcelable("salesforce_task_parcelable");
        if (mTask == null) {
            mTaskId = args.getString("salesforce_task_id");
        }
        mDueDateFormat = (SimpleDateFormat) StringUtil.getDateFormat(getContext()).clone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("salesforce_tasks");
        final View view = inflater.inflate(R.layout.fragment_salesforce_task, container, false);


        // The due date is printed in UTC, so a task dated at 00:00 UTC shows that calendar day
        // even on a device in a zone behind UTC, where local formatting would show the day before.
        mDueDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mScrollView = view.findViewById(R.id.sfdc_task_scroll_view);
        mProgressBar = view.findViewById(R.id.sfdc_task_progress_bar);
        mSubjectView = view.findViewById(R.id.sfdc_task_subject);
        mTaskCompletedFloatingActionButton = view.findViewById(R.id.sfdc_task_fab_btn_complete);
        mWhosRecyclerView = view.findViewById(R.id.sfdc_task_who_recycler_view);
        mWhosRecyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        // Turned off so the list moves with the enclosing scrolling content and does not scroll on
        // its own.
        mWhosRecyclerView.setNestedScrollingEnabled(false);
        view.findViewById(R.id.sfdc_header_view).setOnClickListener(this);
        mDescriptionView = view.findViewById(R.id.sfdc_task_description);
        mDueDateLabel = view.findViewById(R.id.sfdc_task_due);
        mDueLabel = view.findViewById(R.id.sfdc_task_due_label);
        mLabelRelatedView = view.findViewById(R.id.sfdc_task_label_related);
        mWhoImageView = view.findViewById(R.id.sfdc_task_who_image);
        mWhoTypeView = view.findViewById(R.id.sfdc_task_who_type);
        mWhoDividerView = view.findViewById(R.id.sfdc_task_who_divider);
        mWhatImageView = view.findViewById(R.id.sfdc_task_what_image);
        mWhatTypeView = view.findViewById(R.id.sfdc_task_what_type);
        mWhatCardView = view.findViewById(R.id.sfdc_task_what_card);
        mWhatTitle = view.findViewById(R.id.salesforce_task_who_what_title_label);
        mWhatSideBarView = view.findViewById(R.id.salesforce_task_who_what_side_bar_view);
        // This is the same view as mTaskCompletedFloatingActionButton; its clicks reach onClick
        // under the complete-button id.
        view.findViewById(R.id.sfdc_task_fab_btn_complete).setOnClickListener(this);
        mWhatCardView.setOnClickListener(this);
        // Loaded before updateViews runs, because the who and what type labels look names up in
        // this map.
        mAllObjectsById = SalesforceMetadata.getAllObjectsById(getContext(),RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId());
        // On the parcelable path this renders the task at once; on the id path mTask is still null
        // here, so nothing happens until the observer delivers data.
        updateViews();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the id path fetches. The view model is scoped to this fragment and the observer is
        // tied to its lifecycle.
        if (mTaskId != null) {
            final SalesforceTaskViewModel salesforceTaskViewModel =
                    ViewModelProviders.of(this).get(SalesforceTaskViewModel.class);
            salesforceTaskViewModel.init(mTaskId);
            salesforceTaskViewModel.getTaskLiveData().observe(this, mTaskObserver);
        }
    }

    private void updateViews() {
        if (mTask != null) {
            mScrollView.setVisibility(View.VISIBLE);
            boolean isClosed = false;
            String closedStatus = SalesforceMetadata.getTaskDefaultClosedStatus(getContext(), RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId());
            String orgSalesforceUserId = RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationSalesforceUserId();
            String taskAssignedUserId = mTask.getOwnerId();
            // The button appears only for an open task owned by the signed-in Salesforce user. A
            // task whose status equals the organization's default closed status, or one owned by
            // someone else, hides it and counts as closed, which also turns off the overdue colour
            // in initHeaderView.
            if (!TextUtils.equals(closedStatus, mTask.getStatus()) && TextUtils.equals(taskAssignedUserId, orgSalesforceUserId)) {
                mTaskCompletedFloatingActionButton.show();
            } else {
                mTaskCompletedFloatingActionButton.hide();
                isClosed = true;
            }
            setToolbarTitle(mTask.getSubject());
            // The adapter is built even with no whos; it then holds an empty list.
            initSalesforceWhoWhatAdapter();
            initHeaderView(isClosed);
            if (mTask.getWhos() != null && !mTask.getWhos().isEmpty()) {
                initWhoTypeAndImageView();
            } else {
                hideWhoView();
            }
            if (mTask.getWhat() != null) {
                initWhatTypeAndImageView();
                initWhatCardView();
            } else {
                //hide labelRelated when there is neither who nor what
                if (mTask.getWhos() == null || mTask.getWhos().isEmpty()) {
                    mLabelRelatedView.setVisibility(View.GONE);
                }
                hideWhatView();
            }
        }
    }

    private void initWhoTypeAndImageView() {
        // Only the first element of the who set sets the type icon and name; which element comes
        // first depends on the set's iteration order, while the list below shows them all.
        final CrmDataDTO dto = mTask.getWhos().iterator().next();
        // The icon is set before the null check, so getSquareDrawableForTypeId is also called with
        // a null type.
        mWhoImageView.setImageResource(SalesforceUtil.getSquareDrawableForTypeId(dto.getDataType()));
        if (dto.getDataType() != null) {
            // The organization's own metadata name comes first; SalesforceUtil supplies a name
            // only for types missing from that map.
            if (mAllObjectsById.containsKey(dto.getDataType())) {
                mWhoTypeView.setText(mAllObjectsById.get(dto.getDataType()).mName);
            } else {
                mWhoTypeView.setText(SalesforceUtil.getNameForObjectTypeId(getContext(), dto.getDataType()));
            }
        }
    }

    private void hideWhoView() {
        mWhoImageView.setVisibility(View.GONE);
        mWhoTypeView.setVisibility(View.GONE);
        // The divider goes too, and hideWhatView also hides it, so it stays visible only when both
        // who and what are present.
        mWhoDividerView.setVisibility(View.GONE);
    }

    private void initWhatTypeAndImageView() {
        mWhatImageView.setImageResource(SalesforceUtil.getSquareDrawableForTypeId(mTask.getWhat().getDataType()));
        // With no type id, the icon is still set but the type text keeps whatever the layout
        // holds.
        if (mTask.getWhat().getDataType() == null) {
            return;
        }
        if (mAllObjectsById.containsKey(mTask.getWhat().getDataType())) {
            mWhatTypeView.setText(mAllObjectsById.get(mTask.getWhat().getDataType()).mName);
        } else {
            mWhatTypeView.setText(SalesforceUtil.getNameForObjectTypeId(getContext(), mTask.getWhat().getDataType()));
        }
    }

    private void initWhatCardView() {
        // The tag carries the what record's id, which onClick reads to decide which record to
        // open.
        mWhatCardView.setTag(mTask.getWhat().getId());
        mWhatTitle.setText(mTask.getWhat().getName());
        // A null data type is treated like an unlisted type. Unlisted types use the custom color.
        switch(mTask.getWhat().getDataType() != null ? mTask.getWhat().getDataType() : "") {
            case "Product2":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_product));
                break;
            // Contract shares the custom colour with the default branch, so it looks the same as
            // any unlisted type.
            case "Contract":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_custom));
                break;
            case "Campaign":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_campaign));
                break;
            case "Case":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_case));
                break;
            case "Asset":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_asset));
                break;
            case "Order":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_order));
                break;
            case "Opportunity":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_opportunity));
                break;
            case "Account":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_account));
                break;
            case "Solution":
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_solution));
                break;
            default:
                mWhatSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_custom));
                break;
        }
    }

    private void hideWhatView() {
        mWhoDividerView.setVisibility(View.GONE);
        mWhatCardView.setVisibility(View.GONE);
        mWhatImageView.setVisibility(View.GONE);
        mWhatTypeView.setVisibility(View.GONE);
    }

    /**
     * The adapter copies the who set into its own list, so later changes to the task's set are not
     * shown.
     */
    private void initSalesforceWhoWhatAdapter() {
        final SalesforceTaskWhoWhatAdapter adapter = new SalesforceTaskWhoWhatAdapter(mTask.getWhos());
        mWhosRecyclerView.setAdapter(adapter);
    }

    private void initHeaderView(boolean isClosed) {
        mTaskCompletedFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                R.color.salesforce_tasks_fab_color)));
        if (!TextUtils.isEmpty(mTask.getSubject())) {
            mSubjectView.setText(mTask.getSubject());
        } else {
            mSubjectView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mTask.getDescription())) {
            mDescriptionView.setText(mTask.getDescription());
        } else {
            mDescriptionView.setVisibility(View.GONE);
        }
        // A zero or negative activity date means no due date, so both the date and its label are
        // hidden.
        if (mTask.getActivityDate() > 0) {
            Calendar dueDate = Calendar.getInstance();
            dueDate.setTimeInMillis(mTask.getActivityDate());
            // The zone is switched to UTC after the millis are set, so the YEAR and DAY_OF_YEAR
            // read below are the UTC date, while mCurrentTime keeps the default zone.
            dueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            String relativeDate;
            // The same year and day of year count as today and show the "today" string, not a
            // formatted date.
            if (dueDate.get(Calendar.YEAR) == mCurrentTime.get(Calendar.YEAR) && dueDate.get(Calendar.DAY_OF_YEAR) == mCurrentTime.get(Calendar.DAY_OF_YEAR)) {
                relativeDate = getString(R.string.today);
            }  else if ((!isClosed && dueDate.get(Calendar.YEAR) < mCurrentTime.get(Calendar.YEAR)) ||
                    (!isClosed && dueDate.get(Calendar.DAY_OF_YEAR) < mCurrentTime.get(Calendar.DAY_OF_YEAR) &&
                            dueDate.get(Calendar.YEAR) == mCurrentTime.get(Calendar.YEAR))) {
                relativeDate = mDueDateFormat.format(dueDate.getTime());
                mDueDateLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.salesforce_tasks_orange));
            }  else {
                // Future dates and closed past dates use the same format as the overdue branch;
                // only the colour differs.
                relativeDate = mDueDateFormat.format(dueDate.getTime());
            }
            mDueDateLabel.setText(relativeDate);
        } else {
            mDueDateLabel.setVisibility(View.GONE);
            mDueLabel.setVisibility(View.GONE);
        }
    }

    /**
     * With an empty or null subject the toolbar falls back to the generic tasks title.
     */
    private void setToolbarTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(getString(R.string.tasks));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subject title is restored on each resume because onPause clears the activity title.
        if (mTask != null) {
            setToolbarTitle(mTask.getSubject());
        }
    }

    @Override
    public void onPause() {
        getActivity().setTitle("");
        super.onPause();
    }

    /**
     * Marks the task done by sending an update that carries only the task's id and the
     * organization's default closed status, typed as "Task". The context is taken before the call
     * is queued, and each callback checks getContext() so it does nothing visible once the
     * fragment has been detached.
     */
    private void onCompleteTask(@NonNull CrmTaskDTO task) {
        final Context context = getContext();
        final CrmUpdateRequestDTO request = new CrmUpdateRequestDTO();
        request.setType("Task");

        CrmTaskDTO completedTask = new CrmTaskDTO();
        completedTask.setId(task.getId());
        completedTask.setStatus(SalesforceMetadata.getTaskDefaultClosedStatus(context, RIQDefaultSharedPreferences.getInstance(context).getOrganizationId()));
        // The update request is sent as a list holding just this one task.
        request.setTasks(Collections.singletonList(completedTask));

        NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class)
                .updateCrmData(RIQDefaultSharedPreferences.getInstance(context).getOrganizationId(), request)
                .enqueue(new SimpleIQCallback<CrmCreateResponseDTO>() {
                    @Override
                    public void error(Resource<CrmCreateResponseDTO> resource) {
                        if (getContext() != null) {
                            // The message text comes from the context captured at call time, while
                            // the snackbar is tied to the current view.
                            SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), context.getString(R.string.failed_to_complete_task), R.color.coral_minus1, Snackbar.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void success(Request request, Response<CrmCreateResponseDTO> response) {
                        final CrmCreateResponseDTO responseDTO = response.body();
                        // It counts as done only when the body reports exactly one record; a
                        // missing body or any other count shows the failure message.
                        if (responseDTO != null && responseDTO.getRecordsCreated() == 1) {
                            if (getContext() != null) {
                                final LucidAndroidApplication app = (LucidAndroidApplication) getActivity().getApplication();
                                ReactContext reactContext = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
                                // The refresh event reaches the React Native side only if a React
                                // context is already running; otherwise it is skipped and the task
                                // is still treated as completed.
                                if (reactContext != null) {
                                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                            .emit("EnabledInsightsRefresh", null);
                                }
                                SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), context.getString(R.string.task_completed), R.color.emerald, Snackbar.LENGTH_SHORT);
                                if (getActivity() != null) {
                                    // Leaves this screen once the task is done, since its button
                                    // and status are now out of date.
                                    getActivity().onBackPressed();
                                }
                            }
                        } else if (getContext() != null) {
                            SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), context.getString(R.string.failed_to_complete_task), R.color.coral_minus1, Snackbar.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void noNetworkError(Request request, OfflineException e) {
                        if (getContext() != null) {
                            SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), context.getString(R.string.msg_no_internet_connection), R.color.coral_minus1, Snackbar.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sfdc_task_fab_btn_complete:
                TrackingClient.logClick("mark_task_complete", "salesforce_tasks");
                // Taps on the button before the task has loaded do nothing.
                if (mTask != null) {
                    onCompleteTask(mTask);
                }
                break;
            case R.id.sfdc_header_view:
                TrackingClient.logClick("select_task", "salesforce_tasks");
                // The header opens the task itself in Salesforce, using a URI built from the task
                // id.
                Uri salesForceUri = SalesforceUtil.salesforceUriForObjectId(getContext(), mTask.getId());
                SalesforceUtil.launchSalesforceActivity(getActivity(), salesForceUri);
                break;
            case R.id.salesforce_task_who_what_card_item:
            // Who cards and the what card share one path: the tag holds the record id, the record
            // overview screen opens it when SalesforceUtil allows, and the Salesforce URI is the
            // fallback.
            case R.id.sfdc_task_what_card:
                TrackingClient.logClick("select_who_what", "salesforce_tasks");
                // Cards with no tag are ignored.
                if (v.getTag() != null) {
                    if (SalesforceUtil.isRecordOverviewAbleToOpen(String.valueOf(v.getTag()))) {
                        InboxReactNativeFragmentActivity.startRecordOverview(getActivity(), String.valueOf(v.getTag()));
                    } else {
                        Uri salesForceUri2 = SalesforceUtil.salesforceUriForObjectId(getContext(), String.valueOf(v.getTag()));
                        SalesforceUtil.launchSalesforceActivity(getActivity(), salesForceUri2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * It is an inner, non-static class, so its holders can use the fragment's context for colours
     * and the fragment itself as their click listener.
     */
    public class SalesforceTaskWhoWhatAdapter extends RecyclerView.Adapter<SalesforceTaskWhoWhatAdapter.SalesforceTaskWhoWhatViewHolder> {

        /**
         * Holds its own list, filled from the who set in the set's iteration order; a null set
         * leaves it empty.
         */
        private List<CrmDataDTO> mWhos = new ArrayList<>();

        SalesforceTaskWhoWhatAdapter(Set<CrmDataDTO> whos) {
            if (whos != null) {
                mWhos.addAll(whos);
            }
        }

        @Override
        public SalesforceTaskWhoWhatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.salesforce_task_who_what_card, parent, false);
            return new SalesforceTaskWhoWhatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SalesforceTaskWhoWhatViewHolder holder, int position) {
            final CrmDataDTO who = mWhos.get(position);
            // A null element is skipped, leaving that holder's views as they were.
            if (who != null) {
                holder.bindWho(who, who.getDataType());
            }
        }

        @Override
        public int getItemCount() {
            return mWhos.size();
        }

        class SalesforceTaskWhoWhatViewHolder extends RecyclerView.ViewHolder {

            private TextView mTitle;
            private View mSideBarView;
            private View mView;

            SalesforceTaskWhoWhatViewHolder(View view) {
                super(view);
                mTitle = view.findViewById(R.id.salesforce_task_who_what_title_label);
                mSideBarView = view.findViewById(R.id.salesforce_task_who_what_side_bar_view);
                mView= view.findViewById(R.id.salesforce_task_who_what_card_item);
                // The listener is attached once per holder; each bind changes only the tag that
                // onClick reads.
                mView.setOnClickListener(SalesforceTaskFragment.this);
            }

            private void bindWho(CrmDataDTO who, String typeId) {
                mTitle.setText(who.getName());
                // The who's id goes on the card so onClick can open that record.
                mView.setTag(who.getId());
                // Any type other than Contact, including a null type id, gets the lead color.
                if ("Contact".equals(typeId)) {
                    mSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_contact));
                } else {
                    mSideBarView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.sfdc_lead));
                }
            }
        }
    }

    /**
     * Copies nine task fields (whos, what, who count, subject, id, description, activity date,
     * status and owner id) into the parcelable type that the first newInstance factory accepts.
     */
    public static SalesforceCrmTaskDTOParcelable getParcelableCrmTaskDTO(CrmTaskDTO task) {
        SalesforceCrmTaskDTOParcelable salesforceCrmTaskDTOParcelable = new SalesforceCrmTaskDTOParcelable();
        salesforceCrmTaskDTOParcelable.setWhos(task.getWhos());
        salesforceCrmTaskDTOParcelable.setWhat(task.getWhat());
        salesforceCrmTaskDTOParcelable.setWhoCount(task.getWhoCount());
        salesforceCrmTaskDTOParcelable.setSubject(task.getSubject());
        salesforceCrmTaskDTOParcelable.setId(task.getId());
        salesforceCrmTaskDTOParcelable.setDescription(task.getDescription());
        salesforceCrmTaskDTOParcelable.setActivityDate(task.getActivityDate());
        salesforceCrmTaskDTOParcelable.setStatus(task.getStatus());
        salesforceCrmTaskDTOParcelable.setOwnerId(task.getOwnerId());
        return salesforceCrmTaskDTOParcelable;
    }
}
