/*
 * Shows every Salesforce object type known for the current organization in a checkable list and
 * lets the user pick at most 8 of them, keeping the picks in mSelectedObjects. onCreate seeds that
 * selection from saved instance state first, then from the fragment arguments, and otherwise from
 * the stored favorites. Each resume reloads and sorts the full type list into the adapter that
 * onCreateView builds, so the view must exist before resume. Row clicks add to or remove from the
 * shared selection. When the fragment has a target fragment, onPause hands the selection back
 * through that fragment's onActivityResult.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick up to 8 favorite Salesforce object types
 */
public class SalesforceObjectTypesPickerFragment extends Fragment {
    /**
     * Created in onCreateView and filled in onResume; it is null until the view exists.
     */
    private SalesforceObjectsAdapter mAdapter;
    /**
     * Shared by the adapter and the view holders: binding reads it for the checked state and
     * clicks add or remove entries. It keeps insertion order and is what gets saved and returned.
     */
    private ArrayList<SalesforceCrmObject> mSelectedObjects = new ArrayList<>();

    /**
     * A null selection stores no key, so onCreate falls through to loading the saved favorites.
     */
    public static SalesforceObjectTypesPickerFragment newInstance(ArrayList<SalesforceCrmObject> selected) {
        SalesforceObjectTypesPickerFragment fragment = new SalesforceObjectTypesPickerFragment();
        Bundle args = new Bundle(1);
        if (selected != null) {
            args.putParcelableArrayList("selected_objects", selected);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the argument, so restore reads both sources by one name.
        outState.putParcelableArrayList("selected_objects", mSelectedObjects);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a re-created fragment keeps the user's
        // in-progress edits rather than the selection it was first given.
        if (savedInstanceState != null) {
            ArrayList<SalesforceCrmObject> selectedObjects = savedInstanceState.getParcelableArrayList("selected_objects");
            if (selectedObjects != null) {
                mSelectedObjects.addAll(selectedObjects);
            }
        } else if (getArguments() != null && getArguments().containsKey("selected_objects")) {
            ArrayList<SalesforceCrmObject> selectedObjects = getArguments().getParcelableArrayList("selected_objects");
            if (selectedObjects != null) {
                mSelectedObjects.addAll(selectedObjects);
            }
        } else {
            // Initial state -- load the saved favorites
            mSelectedObjects.addAll(SalesforceMetadata.getFavoriteObjects(getActivity(), RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.select_favorite_objects);

        // Re-read on each resume; the map's values are sorted by SalesforceCrmObject's natural
        // ordering before display.
        Map<String, SalesforceCrmObject> objectsMap = SalesforceMetadata.getAllObjectsById(getActivity(), RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());
        List<SalesforceCrmObject> objects = new ArrayList<>(objectsMap.values());
        Collections.sort(objects);
        // mAdapter is assigned in onCreateView, which runs before onResume.
        mAdapter.updateObjects(objects);
    }

    @Override
    public void onPause() {
        // The result is sent on every pause, not only when the user leaves, and only when a target
        // fragment was set.
        if (getTargetFragment() != null) { // Embedded
            // An empty selection is replaced by Lead, Opportunity and Contact inside
            // mSelectedObjects itself, so those three stay selected if the fragment resumes.
            if (mSelectedObjects.isEmpty()) {
                // Just return default set
                mSelectedObjects.add(new SalesforceCrmObject("Lead", "Lead"));
                mSelectedObjects.add(new SalesforceCrmObject("Opportunity", "Opportunity"));
                mSelectedObjects.add(new SalesforceCrmObject("Contact", "Contact"));
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("selected_objects", mSelectedObjects);
            // The result code is always RESULT_OK; the request code is the one registered with the
            // target fragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("SalesforceObjectPicker");

        View view = inflater.inflate(R.layout.fragment_salesforce_object_types_picker, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.salesforce_object_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new WorkaroundLinearLayoutManager(getActivity()));
        // Assigned inline so that onResume can fill it.
        list.setAdapter(mAdapter = new SalesforceObjectsAdapter());

        return view;
    }

    /**
     * mObject is reassigned on every bind, so a recycled holder always acts on the row it
     * currently shows.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mNameView;
        public SalesforceCrmObject mObject;
        private CheckBox mCheckBox;

        public ViewHolder(View itemView) {
            super(itemView);
            mNameView = (TextView) itemView.findViewById(R.id.sfdc_object_name);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.sfdc_object_checkbox);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            TrackingClient.logClick("toggle_object", "SalesforceObjectPicker");

            // A checked row can always be unchecked, but a new check is allowed only while fewer
            // than 8 are selected. Example: with 8 selected, tapping an unchecked row shows the
            // toast and leaves both the checkbox and the list unchanged.
            if (mCheckBox.isChecked() || mSelectedObjects.size() < 8) {
                mCheckBox.toggle();
            } else {
                String notMoreThanNObjectsToast = getActivity().getString(R.string.salesforce_not_more_than_N_objects, 8);
                Toast.makeText(getActivity(), notMoreThanNObjectsToast, Toast.LENGTH_SHORT).show();
                return;
            }

            // Reads the state after the toggle, so checked now means add. Removal matches by
            // SalesforceCrmObject equality, as contains does in onBindViewHolder.
            if (mCheckBox.isChecked()) {
                mSelectedObjects.add(mObject);
            } else {
                mSelectedObjects.remove(mObject);
            }
        }
    }

    private class SalesforceObjectsAdapter extends RecyclerView.Adapter <ViewHolder> {
        private List<SalesforceCrmObject> mObjects = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_object_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mObject = mObjects.get(position);
            holder.mNameView.setText(holder.mObject.mName);

            // The checked state is taken from the shared selection on every bind, so a recycled
            // row does not keep a stale check.
            if (mSelectedObjects.contains(holder.mObject)) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        /**
         * A null list leaves the rows empty; the list is copied into mObjects and every row is
         * redrawn.
         */
        public void updateObjects(List<SalesforceCrmObject> objects) {
            mObjects.clear();
            if (objects != null) {
                mObjects.addAll(objects);
            }
            notifyDataSetChanged();
        }
    }
}
