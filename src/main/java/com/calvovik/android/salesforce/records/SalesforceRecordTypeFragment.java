/*
 * Lists the record types for one CRM object type and passes the chosen one to the creation flow.
 * The object type is read from the arguments in onCreate, where the adapter is built so it exists
 * before onCreateView attaches it to the RecyclerView. onActivityCreated observes the record types
 * on the activity-scoped view model and hands each non-null list to the adapter. A selection is
 * logged, stored on the view model, and followed by navigation mode 2.
 */
package com.calvovik.android.salesforce.records;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.core.RIQActionBarFragment;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.SalesforceCrmObjectTypes;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateActivityViewModel;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.List;

public class SalesforceRecordTypeFragment extends RIQActionBarFragment
        implements SalesforceRecordTypeAdapter.Listener {
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_TYPE = "ARG_TYPE";

    private SalesforceRecordTypeAdapter mRecordTypeAdapter;
    private SalesforceCreateActivityViewModel mViewModel;
    private int mObjectType;

    public static SalesforceRecordTypeFragment newInstance(int recordType) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, recordType);
        SalesforceRecordTypeFragment fragment = new SalesforceRecordTypeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObjectType = getArguments().getInt(ARG_TYPE);
        // Built once per fragment instance, so the same adapter and its data are reused if the
        // view is created again.
        mRecordTypeAdapter = new SalesforceRecordTypeAdapter(this, mObjectType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sfdc_record_type_layout, container, false);

        RecyclerView recordTypeRecyclerView = view.findViewById(R.id.sfdc_record_type_recycler_view);
        recordTypeRecyclerView.setAdapter(mRecordTypeAdapter);
        recordTypeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = ViewModelProviders.of(getActivity()).get(SalesforceCreateActivityViewModel.class);
        // The activity is the lifecycle owner, so this observer stays registered until the
        // activity is destroyed, not when this fragment goes away.
        mViewModel.getRecordTypes().observe(getActivity(), mCrmDataSelectionObserver);
    }

    private Observer<ConsumableResource<List<CrmRecordTypeDTO>>> mCrmDataSelectionObserver =
            new Observer<ConsumableResource<List<CrmRecordTypeDTO>>>() {
        @Override
        public void onChanged(@Nullable ConsumableResource<List<CrmRecordTypeDTO>> listConsumableResource) {
            // A missing resource or one with null data is ignored, so the adapter keeps the list
            // it already shows.
            if (listConsumableResource != null && listConsumableResource.getData() != null) {
                mRecordTypeAdapter.setRecordTypes(listConsumableResource.getData());
            }
        }
    };

    @Override
    public void onRecordTypeSelected(CrmRecordTypeDTO recordType) {
        // The event name embeds the object type's tracking name, as "selected_" + name +
        // "_record_type".
        TrackingClient.logClick("selected_"
                + SalesforceCrmObjectTypes.getTrackingObjectTypeName(mObjectType)
                + "_record_type", "SFDCRecordTypeFragment");
        // The chosen record type is stored before the mode changes, so it is in place for the next
        // step of the flow.
        mViewModel.setSelectedRecordType(recordType);
        mViewModel.setNavigationMode(2);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.select_record_type);
    }

    @Override
    public int getActionBarIcon() {
        return R.drawable.ic_close_24_white;
    }

    @Override
    public String getPageName() {
        return "SFDCRecordTypeFragment";
    }

    @Override
    public int getToolbarMode() {
        return 0;
    }
}
