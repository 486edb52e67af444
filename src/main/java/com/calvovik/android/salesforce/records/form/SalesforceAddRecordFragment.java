/*
 * Builds and saves the create form for one object type, passed as an argument. A fragment-scoped
 * view model holds the form and save state. The activity-scoped one supplies the create data, the
 * emails, the created record and the navigation mode. The adapter reports field taps here; each
 * opens a dialog or the record picker, and the choice is written to the fragment view model. That
 * view model republishes the form data, which is observed here and fed back to the adapter. The
 * Save action calls save, and the observed save status drives the progress dialog, the toasts and
 * the next step.
 */
package com.calvovik.android.salesforce.records.form;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.core.OnBackPressedListener;
import com.calvovik.android.core.RIQActionBarFragment;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObjectTypes;
import com.calvovik.android.salesforce.SalesforceObjectPickerFragment;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateActivityViewModel;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateFragmentViewModel;
import com.calvovik.android.salesforce.records.viewmodel.SaveStatus;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmPickListValueDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The create form of one object type: the page layout's fields, filled through pick lists, date
 * and time pickers and the record picker, and saved with the Save action. A saved record moves the
 * flow on to the created screen; a saved contact role (type 6) ends the flow.
 */
public class SalesforceAddRecordFragment extends RIQActionBarFragment
        implements SalesforceAddRecordAdapter.Listener, SalesforceObjectPickerFragment.ObjectPickedListener,
        OnBackPressedListener {

    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Read from the arguments in onCreate. The value 6 switches both init and the post-save step
     * to the contact role path.
     */
    private int mObjectType;
    private SalesforceAddRecordAdapter mAdapter;
    private SalesforceCreateFragmentViewModel mViewModel;
    private SalesforceCreateActivityViewModel mActivityViewModel;
    /**
     * Shown while a save is pending. It is dismissed on every save status and in onDestroyView so
     * it never outlives the view.
     */
    private ProgressDialog mProgress;
    /** The row whose reference is being picked. */
    private int mReferenceRow = -1;

    public static SalesforceAddRecordFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        SalesforceAddRecordFragment fragment = new SalesforceAddRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; getInt returns 0 if the key is missing.
        mObjectType = getArguments().getInt(ARG_TYPE);
        setHasOptionsMenu(true);
        // The adapter is made once per fragment, not per view, so it is reused when the view is
        // recreated.
        mAdapter = new SalesforceAddRecordAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_add_record, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.sfdc_add_record_recycler_view);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity view model is shared with the other screens of the flow. The fragment view
        // model lives only as long as this fragment.
        mActivityViewModel = ViewModelProviders.of(getActivity()).get(SalesforceCreateActivityViewModel.class);
        mViewModel = ViewModelProviders.of(this).get(SalesforceCreateFragmentViewModel.class);
        // A contact role is created for the record made just before.
        mViewModel.init(mObjectType == 6
                ? new SalesforceCreateActivityViewModel.CreateData(6, mActivityViewModel.getCreatedRecord().getValue())
                : mActivityViewModel.getCreateData().getValue());
        // Observers are bound to the view lifecycle, so they stop with the view and are registered
        // again, without duplicates, when it is recreated.
        mViewModel.getFormData().observe(getViewLifecycleOwner(), mFormDataObserver);
        mViewModel.getSaveStatus().observe(getViewLifecycleOwner(), mSaveStatusObserver);
    }

    private final Observer<Resource<SalesforceCreateAdapterData.SalesforceFormData>> mFormDataObserver =
            new Observer<Resource<SalesforceCreateAdapterData.SalesforceFormData>>() {
        @Override
        public void onChanged(Resource<SalesforceCreateAdapterData.SalesforceFormData> resource) {
            if (resource == null) {
                return;
            }
            // Status 1 with data fills the adapter and status 0 is ignored. Any other status, or
            // status 1 with no data, shows the loading error toast.
            if (resource.mStatus == 1 && resource.getData() != null) {
                mAdapter.setData(resource.getData().getUpdateData(), resource.getData().getItems());
            } else if (resource.mStatus != 0) {
                Toast.makeText(getContext(), R.string.record_loading_error_string, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final Observer<ConsumableResource<SaveStatus>> mSaveStatusObserver = new Observer<ConsumableResource<SaveStatus>>() {
        @Override
        public void onChanged(ConsumableResource<SaveStatus> resource) {
            // A consumed status is skipped so a redelivered value, such as after the view is
            // recreated, does not repeat toasts or navigation.
            if (resource == null || resource.isConsumed()) {
                return;
            }
            // Any open dialog is dismissed first, so at most one progress dialog exists at a time.
            dismissProgress();
            if (resource.mStatus == 0) {
                // Status 0 shows an indeterminate, non-cancelable dialog and returns without
                // consuming, so the following status is still handled.
                mProgress = ProgressDialog.show(getContext(), null, getString(R.string.sfdc_create_record_saving), true, false);
                return;
            }
            SaveStatus status = resource.getValueAndConsume();
            // Three outcomes: a created item moves the flow on, a form error gets a short toast,
            // and anything else shows the server's message or a generic one.
            if (status != null && status.createdItem != null) {
                TrackingClient.logClick("saved_" + SalesforceCrmObjectTypes.getTrackingObjectTypeName(mObjectType),
                        getPageName());
                // A contact role ends the flow. Any other record is stored as the created record,
                // which a later contact role form reads in onActivityCreated, and the navigation
                // mode is set to 3.
                if (mObjectType == 6) {
                    getActivity().finish();
                } else {
                    mActivityViewModel.setCreatedRecord(status.createdItem);
                    mActivityViewModel.setNavigationMode(3);
                }
            } else if (status != null && status.formError) {
                Toast.makeText(getContext(), R.string.sfdc_form_fields_error, Toast.LENGTH_SHORT).show();
            } else {
                String message = resource.getError() != null && resource.getError().message != null
                        ? resource.getError().message : getString(R.string.salesforce_failed_to_create_records);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next save starts from a clean
        // state.
        mProgress = null;
    }

    @Override
    public void onDestroyView() {
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the host's items with the save menu alone.
        menu.clear();
        inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            mViewModel.save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unsaved input asks before it is dropped.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false lets the host handle Back as usual. That happens before
        // onActivityCreated has set the view model, when nothing has changed, or when the fragment
        // is hidden, for example under the record picker.
        if (mViewModel == null || !mViewModel.hasUnsavedChanges() || !isVisible()) {
            return false;
        }
        // Abandon finishes the whole activity. Cancel only closes the dialog and leaves the form
        // as it was.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.abandon_changes)
                .setMessage(R.string.abandon_changes_message)
                .setPositiveButton(R.string.abandon, (dialog, which) -> getActivity().finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    @Override
    public void onPicklistFieldClicked(final SalesforceAddRecordItem item, final int position) {
        // A field without pick list values opens no dialog.
        List<CrmPickListValueDTO> values = item.mEntityField.getPickListValues();
        if (values == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(item.mTitle)
                .setSingleChoiceItems(labels(values), item.mSelectedIndex, (dialog, which) -> {
                    // which is an index into the values, because labels builds the choices in the
                    // same order.
                    mViewModel.setPickListField(position, which);
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    public void onMultiPickListFieldClicked(final SalesforceAddRecordItem item, final int position) {
        List<CrmPickListValueDTO> values = item.mEntityField.getPickListValues();
        if (values == null) {
            return;
        }
        // The selection is copied so that toggling does not touch the item. Only OK commits it,
        // and Cancel throws it away.
        final Set<Integer> selected = item.mSelectedIndices != null ? new HashSet<>(item.mSelectedIndices) : new HashSet<Integer>();
        // Example: with 4 values and selected indices {1, 3}, checked is {false, true, false,
        // true}.
        boolean[] checked = new boolean[values.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = selected.contains(i);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(item.mTitle)
                .setMultiChoiceItems(labels(values), checked, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        selected.add(which);
                    } else {
                        selected.remove(which);
                    }
                })
                .setPositiveButton(R.string.ok, (dialog, which) -> mViewModel.setMultiPickListField(position, selected))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Uses each value's name, or its value when the name is null.
     */
    private static String[] labels(List<CrmPickListValueDTO> values) {
        String[] labels = new String[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = values.get(i).getName() != null ? values.get(i).getName() : values.get(i).getValue();
        }
        return labels;
    }

    @Override
    public void removePickedItem(int row, int position) {
        mViewModel.removeItem(row, position);
    }

    @Override
    public void onCheckboxFieldChanged(SalesforceAddRecordItem item) {
        // The change is reported by field name, not by row position.
        mViewModel.setCheckboxFieldChanged(item.mEntityField.getName());
    }

    /**
     * Offers the people suggested from the emails; the chosen one fills the name and email fields.
     */
    @Override
    public void onSuggestedPersonFieldClicked(SalesforceAddRecordItem item) {
        // Without suggested people the tap does nothing.
        final List<CrmPersonDTO> persons = mViewModel.getSuggestedPersons();
        if (persons == null || persons.isEmpty()) {
            return;
        }
        String[] names = new String[persons.size()];
        for (int i = 0; i < names.length; i++) {
            // Shows each person's name, or their email when the name is null.
            names[i] = persons.get(i).getName() != null ? persons.get(i).getName() : persons.get(i).getEmail();
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, (dialog, which) -> mViewModel.setSuggestedPerson(persons.get(which)))
                .show();
    }

    @Override
    public void onDateFieldClicked(final SalesforceAddRecordItem item, final int position) {
        // Dates carry no time of day and are kept in UTC.
        Calendar start = item.mFieldDateTime != null ? item.mFieldDateTime : Calendar.getInstance();
        // Opens on the field's current date, or today. The month is zero-based, as in Calendar,
        // and the hour, minute and second are passed as zero.
        new DatePickerDialog(getContext(), (DatePicker view, int year, int month, int day) ->
                mViewModel.setDateTimeField(position, year, month, day, 0, 0, 0, true),
                start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateTimeFieldClicked(final SalesforceAddRecordItem item, final int position) {
        final Calendar start = item.mFieldDateTime != null ? item.mFieldDateTime : Calendar.getInstance();
        // The time dialog opens only after a date is chosen, and keeps that date in its closure.
        // Seconds are always 0, the last flag is false here where the date-only field passes true,
        // and the time picker runs in 12-hour mode.
        new DatePickerDialog(getContext(), (DatePicker view, final int year, final int month, final int day) ->
                new TimePickerDialog(getContext(), (TimePicker timePicker, int hour, int minute) ->
                        mViewModel.setDateTimeField(position, year, month, day, hour, minute, 0, false),
                        start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), false).show(),
                start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onShowAllFields() {
        // Turns off the required-only filter so every field of the layout is listed.
        mViewModel.setShowRequiredFieldsOnly(false);
    }

    @Override
    public SalesforcePillView getPillView() {
        return mAdapter.getPillView();
    }

    @Override
    public void recyclePillView(SalesforcePillView view) {
        mAdapter.recyclePillView(view);
    }

    /**
     * Opens the record picker on the field's referenced types.
     */
    @Override
    public void onReferenceFieldClicked(SalesforceAddRecordItem item, int position, boolean hasValue) {
        // The row is remembered because the picker reports back with request id 0 and the objects,
        // not with the row.
        mReferenceRow = position;
        // A copy of the referenced types, or an empty list when the field has none. It is passed
        // as both type lists.
        ArrayList<String> types = item.mEntityField.getReferencedTypes() != null
                ? new ArrayList<>(item.mEntityField.getReferencedTypes()) : new ArrayList<String>();
        SalesforceObjectPickerFragment picker = SalesforceObjectPickerFragment.newInstance(0, types, types,
                mActivityViewModel.getEmails(), false, null, item.mTitle);
        // Makes this fragment the picker's target.
        picker.setTargetFragment(this, 0);
        ((RIQFragmentHost) getActivity()).getFragmentController().showContentFragment(picker, true, 0);
    }

    @Override
    public void objectsPicked(int requestId, List<CrmDataDTO> objects) {
        // A pick with no pending row only closes the picker. The row is reset so a second callback
        // cannot write to it again.
        if (mReferenceRow >= 0) {
            mViewModel.setReferenceField(mReferenceRow, objects, false);
            mReferenceRow = -1;
        }
        // Pops the picker off the back stack to return to the form.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.create_record);
    }

    @Override
    public int getActionBarIcon() {
        return R.drawable.ic_close_24_white;
    }

    @Override
    public String getPageName() {
        return "SFDCAddRecordFragment";
    }

    @Override
    public int getToolbarMode() {
        return 0;
    }
}
