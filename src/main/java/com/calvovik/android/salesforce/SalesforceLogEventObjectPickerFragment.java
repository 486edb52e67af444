/*
 * A Salesforce picker used for event logging, with behaviour chosen by its request id: 0, 1, 2 or
 * other. onAttach finds an EntityItems listener, trying the target fragment before the parent, and
 * takes the toolbar from the host activity. onCreate builds the adapter from mTypes and loads the
 * listener's existing selection. Each tap in onItemSelected toggles a record in
 * mSalesforceSelectedRecords under the mode's rules and reports the type through
 * onRecordTypeSelected. onSelectionConfirmed hands the whole selection back through objectsPicked.
 * Only mode 2 shows a save menu and a custom title.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.model.SalesforceSelectedRecords;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SalesforceLogEventObjectPickerFragment extends SalesforceObjectPickerFragment {

    /**
     * Every callback carries the request id, so one listener can serve several pickers at once.
     */
    public interface EntityItems {

        void objectsPicked(int requestId, SalesforceSelectedRecords salesforceSelectedRecords);
        void onRecordTypeSelected(int requestId, String recordType, boolean isAdded);
        SalesforceSelectedRecords getSelectedItems(int requestId);
    }

    /**
     * Copied from the request_id argument. It stays 0 when the fragment has no arguments.
     */
    public int mCurrentPickerMode;

    private RIQToolbarController mToolbarController;
    private EntityItems mSelectedItems;

    /**
     * is_log_event is always set true. request_id is read back in onCreate to pick the mode.
     */
    public static SalesforceLogEventObjectPickerFragment newInstance(int requestId, ArrayList<String> initialTypes,
                                                                     ArrayList<String> enabledTypes, ArrayList<String> relatableEmail,
                                                                     boolean isMultiSelect) {
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);

        args.putStringArrayList("enabled_types", enabledTypes);
        args.putStringArrayList("emails", relatableEmail);
        args.putStringArrayList("types", initialTypes);
        args.putBoolean("multi_select", isMultiSelect);
        args.putBoolean("is_log_event", true);

        SalesforceLogEventObjectPickerFragment fragment = new SalesforceLogEventObjectPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If neither the target nor the parent fragment implements EntityItems, mSelectedItems
        // stays null and every listener callback is skipped.
        if (getTargetFragment() != null && getTargetFragment() instanceof EntityItems) {
            mSelectedItems = (EntityItems) getTargetFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof EntityItems) {
            mSelectedItems = (EntityItems) getParentFragment();
        }

        final RIQFragmentHost host;
        try {
            // A failed cast is rethrown with a message naming the required interface.
            host = (RIQFragmentHost) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement RIQFragmentHost.");
        }

        mToolbarController = host.getToolbarController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPickerMode = getArguments().getInt("request_id");
        }

        // Types missing from the cached metadata get a placeholder object named through
        // SalesforceUtil. initialList therefore keeps the order and size of mTypes.
        Map<String, SalesforceCrmObject> crmTypes =
                SalesforceMetadata.getAllObjectsById(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId());
        List<SalesforceCrmObject> initialList = new ArrayList<>(mTypes.size());
        for (String type : mTypes) {
            if (crmTypes.get(type) != null) {
                initialList.add(crmTypes.get(type));
            } else {
                initialList.add(new SalesforceCrmObject(type, SalesforceUtil.getNameForObjectTypeId(mActivity, type)));
            }
        }

        mAdapter = new SalesforceEntitiesAdapter(mActivity, this, 1,
                initialList, mEnabledTypes);
        mAdapter.setOnItemSelectedListener(this);

        if (mSelectedItems != null) {
            SalesforceSelectedRecords recordSelections = mSelectedItems.getSelectedItems(mCurrentPickerMode);
            // Mode 2 passes the listener's selection to set on the existing object. Other modes
            // replace the reference with the returned object itself.
            if (mCurrentPickerMode == 2) {
                mSalesforceSelectedRecords.set(recordSelections);
            } else {
                mSalesforceSelectedRecords = recordSelections;
            }
        }

        // Only the invitee picker (mode 2) gets the save menu.
        setHasOptionsMenu(mCurrentPickerMode == 2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes host menu items, so only the save menu remains.
        menu.clear();
        inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean result;
        switch (itemId) {
            case R.id.menu_save:
                // Save reports the selection before going back. Home goes back without calling
                // onSelectionConfirmed here.
                onSelectionConfirmed();
                getActivity().onBackPressed();
                result = true;
                break;

            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the invitee title is restored whenever this picker returns to the
        // front.
        if (mCurrentPickerMode == 2 && mToolbarController != null) {
            mToolbarController.setTitle(R.string.log_event_invitees);
        }
    }

    @Override
    protected void onSelectionConfirmed() {
        if (mSelectedItems != null) {
            mSelectedItems.objectsPicked(mCurrentPickerMode, mSalesforceSelectedRecords);
        }
    }

    @Override
    public void onItemSelected(SalesforceEntitiesAdapter.EntityItem item) {
        CrmDataDTO dto = item.getSalesforceRecord();
        String id = dto.getId();
        String type = item.getCrmType();

        // Tapping a selected record always deselects it and reports the type with false.
        if (mSalesforceSelectedRecords.isRecordSelected(type, dto)) {
            // deselect the already selected record
            mSalesforceSelectedRecords.removeRecord(type, dto);

            if (mSelectedItems != null) {
                mSelectedItems.onRecordTypeSelected(mCurrentPickerMode, type, false);
            }
        } else {
            // Modes other than 0 and 1 add a record only in mode 2; any other mode adds nothing on
            // tap.
            if (mCurrentPickerMode != 0
                    && mCurrentPickerMode != 1) {

                if (mCurrentPickerMode == 2) {
                    String userSalesforceId = RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationSalesforceUserId();
                    // The signed-in user cannot invite themselves. A User record whose id matches
                    // the organization Salesforce user id is refused with a toast.
                    if (TextUtils.equals(type, "User") && TextUtils.equals(userSalesforceId, id)) {
                        Toast.makeText(getContext(), R.string.error_invitee_current_user, Toast.LENGTH_LONG).show();
                        resetViewAfterItemSelected();
                        return;
                    }

                    mSalesforceSelectedRecords.addRecord(type, dto);
                    if (mSelectedItems != null) {
                        mSelectedItems.onRecordTypeSelected(mCurrentPickerMode, type, true);
                    }
                }
            } else {
                // The tapped record is added first, then the loop below prunes the others by
                // comparing ids against it.
                mSalesforceSelectedRecords.addRecord(type, dto);
                if (mSelectedItems != null) {
                    mSelectedItems.onRecordTypeSelected(mCurrentPickerMode, type, true);
                }

                for (Map.Entry<String, List<CrmDataDTO>> selectedSalesforceRecordEntry : mSalesforceSelectedRecords.getSelectedRecordsByRecordType().entrySet()) {
                    for (CrmDataDTO selectedDTO : selectedSalesforceRecordEntry.getValue()) {
                        String selectedId = selectedDTO.getId();
                        String selectedType = selectedSalesforceRecordEntry.getKey();

                        // Mode 0 rules. With multi-select off, every other id is dropped. With it
                        // on, records of other types are dropped, and among Leads only the tapped
                        // one stays. For example, with Contacts A and B selected, tapping Lead L
                        // leaves only L. Tapping Contact C after that drops L.
                        if (mCurrentPickerMode == 0) {
                            if (!mMultiSelect && !TextUtils.equals(id, selectedId)) {
                                // deselect other records when multi select is off
                                mSalesforceSelectedRecords.removeRecord(selectedType, selectedDTO);

                            } else if (!TextUtils.equals(type, selectedType)) {
                                mSalesforceSelectedRecords.removeRecord(selectedType, selectedDTO);

                            } else if (TextUtils.equals(type, "Lead")) {
                                // make sure we only want to link up one Lead record
                                if (!TextUtils.equals(id, selectedId)) {
                                    mSalesforceSelectedRecords.removeRecord(selectedType, selectedDTO);
                                }
                            }
                        } else {
                            // only allows one record selection
                            if (!TextUtils.equals(id, selectedId)) {
                                mSalesforceSelectedRecords.removeRecord(selectedType, selectedDTO);
                            }
                        }
                    }
                }
            }
        }

        // Every path refreshes the view here except the self-invite refusal, which does it itself
        // before returning.
        resetViewAfterItemSelected();
    }

}
