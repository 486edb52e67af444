/*
 * Lets the user pick one Salesforce record and logs a Salesforce event linked to it. The record
 * can be an Opportunity, an Account or one of the org's favorite object types. newInstance packs
 * the event details and picker settings into the fragment arguments, and onCreate reads the event
 * fields back. onActivityCreated ties mLogEventSaveStatusObserver to the view model's result. A
 * pick in onItemClick builds a CrmEventDTO and submits it; the observer then shows progress,
 * reports an error, or calls onSuccess, which hands the record back and closes the screen.
 */
package com.android.calendar.event;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.calvovik.android.R;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.salesforce.SalesforceAlertDialog;
import com.calvovik.android.salesforce.SalesforceEntitiesAdapter;
import com.calvovik.android.salesforce.SalesforceLogEventResponse;
import com.calvovik.android.salesforce.SalesforceLogEventViewModel;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforceObjectPickerFragment;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.crmprovider.dto.client.CrmCreateDataOptionDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;
import com.salesforce.chatter.reactnative.InboxReactEmitterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SalesforceAddPrimaryRecordFragment extends SalesforceObjectPickerFragment {
    private String title;
    private String desc;
    private String location;
    private long startMillis;
    private long endMillis;
    private boolean allDay;
    /**
     * Record chosen in onItemClick, with its data type overwritten by the CRM type of the picked
     * list item before it is attached to the event.
     */
    private CrmDataDTO mSelectedWhat;
    private SalesforceLogEventViewModel mSalesforceLogEventViewModel;

    /**
     * Progress dialog currently shown, or null when none is shown; showLogProgress replaces it
     * with a new dialog and dismissLogProgress clears it.
     */
    private ProgressDialog mProgress;

    public SalesforceAddPrimaryRecordFragment() {

    }

    /**
     * Builds the fragment with all its state in arguments so the framework can recreate it. The
     * type list always starts with Opportunity and Account, then adds the id of each favorite what
     * object for the stored organization id. One favorite gives three entries; no deduplication is
     * done.
     */
    public static SalesforceAddPrimaryRecordFragment newInstance(
            Context context,
            String title,
            String desc,
            String location,
            ArrayList<String> contactEmails,
            long startMillis,
            long endMillis,
            boolean allDay
    ) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("desc", desc);
        bundle.putString("location", location);
        bundle.putLong("start", startMillis);
        bundle.putLong("end", endMillis);
        bundle.putBoolean("allDay", allDay);
        bundle.putStringArrayList("emails", contactEmails);
        ArrayList<String> whatObjects = new ArrayList<String>();
        whatObjects.add("Opportunity");
        whatObjects.add("Account");
        final String orgId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationId();
        List<SalesforceCrmObject> recentWhatObjects = SalesforceMetadata.getFavoriteWhatObjects(context, orgId);
        for (SalesforceCrmObject object : recentWhatObjects) {
            whatObjects.add(object.mId);
        }
        bundle.putStringArrayList("types", whatObjects);
        // The same list is passed as both the shown and the enabled types, so every listed type
        // can be picked.
        bundle.putStringArrayList("enabled_types", whatObjects);
        bundle.putInt("request_id", 1);
        bundle.putBoolean("multi_select", false);
        final SalesforceAddPrimaryRecordFragment fragment = new SalesforceAddPrimaryRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the no-argument constructor is used without newInstance;
        // the fields then keep their defaults of null, 0 and false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.title = bundle.getString("title");
            this.desc = bundle.getString("desc");
            this.location = bundle.getString("location");
            this.startMillis = bundle.getLong("start");
            this.endMillis = bundle.getLong("end");
            this.allDay = bundle.getBoolean("allDay");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the view model to this fragment, so a pending save
        // survives configuration changes.
        mSalesforceLogEventViewModel = ViewModelProviders.of(this).get(SalesforceLogEventViewModel.class);
        LiveDataUtils.reObserve(mSalesforceLogEventViewModel.getLogEventResult(), this, mLogEventSaveStatusObserver);
    }

    @Override
    public void onItemClick(SalesforceEntitiesAdapter.EntityItem item) {
        // Hides the search keyboard before the save starts so it does not cover the progress or
        // error dialogs.
        KeyboardUtil.dismissKeyboard(requireContext(), getView());
        mSelectedWhat = item.getSalesforceRecord();
        mSelectedWhat.setDataType(item.getCrmType());

        // The event takes its subject, times, location and all-day flag from the fields read in
        // onCreate, and takes the picked record as its related record.
        final CrmEventDTO eventDTO = new CrmEventDTO();
        eventDTO.setSubject(title);
        eventDTO.setDescription(desc);
        eventDTO.setStartDateTime(startMillis);
        eventDTO.setEndDateTime(endMillis);
        eventDTO.setLocation(location);
        eventDTO.setAllDay(allDay);
        eventDTO.setWhat(mSelectedWhat);

        final CrmCreateDataOptionDTO optionDTO = new CrmCreateDataOptionDTO();
        optionDTO.setSalesforceEvent(eventDTO);

        final CrmCreateRequestDTO crmCreateRequestDTO = new CrmCreateRequestDTO();
        crmCreateRequestDTO.setTypeString("Event");
        List<CrmCreateDataOptionDTO> createOptions = new ArrayList<>();
        createOptions.add(optionDTO);
        crmCreateRequestDTO.setCreateOptions(createOptions);

        // The save result arrives later through mLogEventSaveStatusObserver, not as a return
        // value.
        mSalesforceLogEventViewModel.setLogEventRequest(eventDTO, true, eventDTO);
    }

    /**
     * Handles each save result once. Status 0 means in progress and shows the dialog. Status 1
     * carries a response. Any other status is a failure, shown from the resource's error. Any
     * existing progress dialog is dismissed first, so each new state replaces the previous one.
     */
    private Observer<ConsumableResource<SalesforceLogEventResponse>> mLogEventSaveStatusObserver = new Observer<ConsumableResource<SalesforceLogEventResponse>>() {
        @Override
        public void onChanged(ConsumableResource<SalesforceLogEventResponse> logEventResponseConsumableResource) {
            // LiveData hands the last value to a newly registered observer, so the isConsumed
            // check stops an already handled result from showing its dialog again.
            if (logEventResponseConsumableResource != null && !logEventResponseConsumableResource.isConsumed()) {
                dismissLogProgress();
                switch (logEventResponseConsumableResource.mStatus) {
                    case 0:
                        showLogProgress();
                        break;
                    case 1:
                        // A response with a non-empty errorMessage counts as failure even though
                        // the status was 1; a null response only closes the progress dialog.
                        SalesforceLogEventResponse responseDTO = logEventResponseConsumableResource.getValueAndConsume();
                        if (responseDTO != null) {
                            if (!TextUtils.isEmpty(responseDTO.errorMessage)) {
                                showErrorDialog(responseDTO.errorMessage);
                            } else {
                                onSuccess(responseDTO.record);
                            }
                        }
                        break;
                    default:
                        // Consumes the value so the failure is not reported again. A null error
                        // falls back to the generic failure text.
                        logEventResponseConsumableResource.getValueAndConsume();
                        final com.calvovik.android.data.network.retrofit.Error error = logEventResponseConsumableResource.getError();
                        showErrorDialog(error != null ? error.message : null);
                        break;
                }
            }
        }
    };

    /**
     * Returns the created record to the target fragment if it implements ObjectPickedListener, as
     * a one-element list with request code 0. Then pushes the record with the event title and
     * start time to the React Native inbox and goes back. requireActivity throws if the fragment
     * is detached.
     */
    public void onSuccess(CrmDataDTO crmData) {
        if (getTargetFragment() instanceof ObjectPickedListener) {
            ((ObjectPickedListener) getTargetFragment()).objectsPicked(0, Collections.singletonList(crmData));
        }
        final LucidAndroidApplication application = (LucidAndroidApplication) requireActivity().getApplication();
        InboxReactEmitterUtils.updatePrimaryRecord(application.getReactNativeHost(), title, startMillis, crmData);
        requireActivity().onBackPressed();
    }

    /**
     * A null message gives just the generic failure text; otherwise the detail follows that text
     * after a blank line. Only the positive button does anything, closing the dialog.
     */
    private void showErrorDialog(String message) {
        SalesforceAlertDialog.Builder builder = new SalesforceAlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_empty_state_open_road)
                .setMaxWidthPercentage(0.85f)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.okay)
                .setOnClickListener(new SalesforceAlertDialog.SalesforceAlertDialogListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog) { }
                });
        if (message != null) {
            builder.setMessage(
                    getString(R.string.add_primary_record_failed) + "\n\n" + message
            );
        } else {
            builder.setMessage(R.string.add_primary_record_failed);
        }
        builder.create().show();
    }

    /**
     * Dismisses only a showing dialog; a dialog that is not showing keeps its reference.
     */
    private void dismissLogProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Not cancelable, so back cannot close it; only the next observer callback, through
     * dismissLogProgress, removes it.
     */
    private void showLogProgress() {
        mProgress = new ProgressDialog(getContext());
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.sfdc_create_record_saving));
        mProgress.show();
    }
}
