/*
 * Shows a confirmation screen after a record is created, with the new record in a
 * SalesforceRecordView and up to two buttons. The record type comes from the fragment arguments.
 * The created record arrives through the activity-scoped SalesforceCreateActivityViewModel, whose
 * LiveData drives the record view. A single onClick routes every tap. For opportunities, the
 * primary button moves the flow to navigation mode 4 or shows a permission dialog. For other
 * types, it finishes the activity, first notifying React Native when the record is a task. Tapping
 * the record opens a React Native overview, a task fragment or a Salesforce URI.
 */
package com.calvovik.android.salesforce.records;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.mail.ui.RIQFragmentController;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.core.RIQActionBarFragment;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforceTaskFragment;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateActivityViewModel;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.chatter.reactnative.InboxReactNativeFragmentActivity;

/**
 * A class providing functionality for showing a confirmation after a record is created.
 */
public class SalesforceRecordCreatedFragment extends RIQActionBarFragment implements View.OnClickListener {
    /**
     * Bound by the created-record observer; its record id decides where a tap on the record goes.
     */
    private SalesforceRecordView mRecordView;
    private int mRecordType;
    /**
     * Read once in onCreateView and only checked when the opportunity primary button is tapped, so
     * a permission change after the view is built is not seen.
     */
    private boolean mHasOcrPermission;
    private SalesforceCreateActivityViewModel mViewModel;
    /**
     * Taken from the hosting activity, which must implement RIQFragmentHost or the cast fails;
     * used only to push the task detail fragment.
     */
    private RIQFragmentController mFragmentController;

    /**
     * Stores the record type under "arg_object_type", the key onCreateView reads back; because it
     * lives in the arguments, the value is restored when the system re-creates the fragment.
     */
    public static SalesforceRecordCreatedFragment newInstance(int recordType) {
        Bundle args = new Bundle(1);
        args.putInt("arg_object_type", recordType);
        SalesforceRecordCreatedFragment fragment = new SalesforceRecordCreatedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getActionBarTitle() {
        // Uses mRecordType as read from the arguments in onCreateView to pick the display string
        // that fills the format.
        return getString(R.string.sfdc_create_format, getString(SalesforceUtil.getDisplayStringResByObjectType(mRecordType)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sfdc_create_success, container, false);

        mRecordView = view.findViewById(R.id.sfdc_record_view);
        // The record view and both buttons share this fragment as listener; onClick tells them
        // apart by view id.
        mRecordView.setOnClickListener(this);
        TextView description = view.findViewById(R.id.sfdc_create_success_desc);

        TextView primaryButton = view.findViewById(R.id.sfdc_button_primary);
        primaryButton.setOnClickListener(this);

        TextView secondaryButton = view.findViewById(R.id.sfdc_button_secondary);
        secondaryButton.setOnClickListener(this);

        mRecordType = getArguments().getInt("arg_object_type");

        mHasOcrPermission = SalesforceMetadata.canAddOpportunityContactRole(getContext());

        // Type 2 is an opportunity: offer adding a contact role
        if (mRecordType == 2) {
            primaryButton.setText(R.string.sfdc_add_contact_role);
            description.setText(R.string.sfdc_create_record_success_ocr_description);
        } else {
            // Non-opportunity types keep only the primary button, and its text and the description
            // keep their layout defaults.
            secondaryButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this fragment reads the same view model instance as the other
        // screens of the creation flow.
        mViewModel = ViewModelProviders.of(getActivity()).get(SalesforceCreateActivityViewModel.class);
        // The fragment is the lifecycle owner, so updates stop once it is destroyed; the observer
        // touches mRecordView, which onCreateView has already set.
        mViewModel.getCreatedRecord().observe(this, mCreatedRecordObserver);
        mFragmentController = ((RIQFragmentHost) getActivity()).getFragmentController();
    }

    /**
     * A null item hides the record view rather than leaving an old record on screen; a non-null
     * item is bound before the view is shown.
     */
    private Observer<SalesforceCrmDisplayItem> mCreatedRecordObserver = new Observer<SalesforceCrmDisplayItem>() {
        @Override
        public void onChanged(@Nullable SalesforceCrmDisplayItem displayItem) {
            if (displayItem != null) {
                mRecordView.bind(displayItem);
                mRecordView.setVisibility(View.VISIBLE);
            } else {
                mRecordView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sfdc_button_primary:
                // With permission, an opportunity hands navigation to mode 4; without it, a dialog
                // explains why and the activity stays open.
                if (mRecordType == 2) {
                    if (mHasOcrPermission) {
                        TrackingClient.logClick("launch_opportunity_contact_role", "SFDCRecordCreatedFragment");
                        mViewModel.setNavigationMode(4);
                    } else {
                        TrackingClient.logClick("opportunity_contact_role_no_permission", "SFDCRecordCreatedFragment");
                        // The positive button has a null listener, so it only dismisses the
                        // dialog.
                        new AlertDialog.Builder(getContext(), R.style.RIQAppThemedAlertDialogTheme)
                                .setMessage(R.string.sfdc_permission_error_contact_role)
                                .setPositiveButton(R.string.close, null)
                                .show();
                    }
                } else {
                    // Type 5 is a task: notify the React Native side
                    if (mRecordType == 5) {
                        taskCreateEmitter();
                    }
                    // Every other type closes the screen; for tasks the event is emitted first,
                    // while getActivity still reaches the application.
                    getActivity().finish();
                }
                break;
            case R.id.sfdc_button_secondary:
                // This button is visible only for opportunities, where it closes the flow without
                // adding a contact role.
                getActivity().finish();
                break;
            case R.id.sfdc_record_view:
                String recordId = mRecordView.getRecordId();
                // Targets are tried in order: the React Native record overview if the id
                // qualifies, then an in-app task fragment for tasks, else a Salesforce URI built
                // from the id.
                if (SalesforceUtil.isRecordOverviewAbleToOpen(recordId)) {
                    InboxReactNativeFragmentActivity.startRecordOverview(getActivity(), recordId);
                } else if (mRecordType == 5) {
                    SalesforceTaskFragment fragment = SalesforceTaskFragment.newInstance(mRecordView.getRecordId());
                    mFragmentController.showContentFragment(fragment, true, -1);
                } else {
                    Uri objectUri = SalesforceUtil.salesforceUriForObjectId(getContext(), recordId);
                    SalesforceUtil.launchSalesforceActivity(getActivity(), objectUri);
                }
                break;
        }
    }

    /**
     * Emits "EnabledInsightsRefresh" with no payload through the application's React Native host;
     * if no React context exists yet, nothing is sent and no error is raised.
     */
    void taskCreateEmitter() {
        LucidAndroidApplication application = (LucidAndroidApplication) getActivity().getApplication();
        ReactNativeHost reactNativeHost = application.getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("EnabledInsightsRefresh", null);
        }
    }

    @Override
    public int getActionBarIcon() {
        return R.drawable.ic_close_24_white;
    }

    @Override
    public String getPageName() {
        // The same name is passed as the source in this fragment's logClick calls.
        return "SFDCRecordCreatedFragment";
    }

    @Override
    public int getToolbarMode() {
        return 0;
    }
}
