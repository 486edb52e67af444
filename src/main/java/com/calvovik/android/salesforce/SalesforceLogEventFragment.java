/*
 * Hosts a two-tab ViewPager of record pickers for logging a calendar event, backed by
 * SalesforceLogEventViewModel. onCreate seeds the who and what selections from the passed model,
 * so the pages open with earlier choices ticked. The pager is built only after the event options
 * arrive, because the pages depend on the relatable types and the many-who flag. The child pickers
 * share this fragment's selection objects through getSelectedItems. save copies those selections
 * into the model, then either returns it at once or asks the view model to log the event and lets
 * the result observer finish the activity.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.calendar.event.model.SalesforceLogEventModel;
import com.google.android.material.tabs.TabLayout;
import com.calvovik.android.R;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceSelectedRecords;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs a calendar event to Salesforce: one page picks the people (Contacts, Leads), the other the
 * record the event is related to. Save hands the choice back to the caller as a
 * SalesforceLogEventModel under "log_event_model"; outside the create-event flow it first logs the
 * event with its related record.
 */
public class SalesforceLogEventFragment extends Fragment
        implements SalesforceLogEventObjectPickerFragment.EntityItems {

    /**
     * Selection for request id 0; it is handed out by reference, so picker edits land here
     * directly.
     */
    private final SalesforceSelectedRecords mWhos = new SalesforceSelectedRecords();
    /**
     * Selection for request id 1; save derives the model's what from it.
     */
    private final SalesforceSelectedRecords mWhat = new SalesforceSelectedRecords();
    /**
     * Returned for any other request id; save never reads it.
     */
    private final SalesforceSelectedRecords mInvitees = new SalesforceSelectedRecords();

    private SalesforceLogEventViewModel mViewModel;
    private SalesforceLogEventModel mLogEventModel;
    /**
     * When true, save returns the model without any network call.
     */
    private boolean mIsForCreateEvent;
    private ViewPager mPager;
    private View mProgress;

    public static SalesforceLogEventFragment newInstance(Bundle extras) {
        SalesforceLogEventFragment fragment = new SalesforceLogEventFragment();
        // The extras are copied into a new Bundle, so later additions to the caller's Bundle do
        // not reach these arguments.
        fragment.setArguments(new Bundle(extras));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        mIsForCreateEvent = args.getBoolean("is_for_create_event");
        mLogEventModel = args.getParcelable("log_event_model");
        // Without a passed model, a new one is built from the "title" and "desc" arguments.
        if (mLogEventModel == null) {
            mLogEventModel = new SalesforceLogEventModel(args.getString("title"), null, args.getString("desc"));
        }
        // Records chosen before start out selected.
        List<CrmDataDTO> whos = mLogEventModel.getCrmWhos();
        if (whos != null) {
            for (CrmDataDTO who : whos) {
                // Each who is filed under its own data type, so records of several types keep
                // their grouping.
                mWhos.addRecord(who.getDataType(), who);
            }
        }
        CrmDataDTO what = mLogEventModel.getCrmWhat();
        if (what != null) {
            mWhat.addRecord(what.getDataType(), what);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_log_event, container, false);
        mPager = view.findViewById(R.id.salesforce_log_event_pager);
        mProgress = view.findViewById(R.id.salesforce_log_event_progress);
        ((TabLayout) view.findViewById(R.id.salesforce_log_event_tabs)).setupWithViewPager(mPager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.log_to_salesforce);
        // Scoped to this fragment, so the options request and a pending log result outlive a
        // recreated view.
        mViewModel = ViewModelProviders.of(this).get(SalesforceLogEventViewModel.class);
        // Tied to the view lifecycle because the observer touches mProgress and mPager, which
        // belong to the current view.
        mViewModel.getLogEventOptions().observe(getViewLifecycleOwner(), mOptionsObserver);
        // The result is consumable, so a value that was already handled is skipped by the
        // observer's isConsumed check.
        LiveDataUtils.reObserve(mViewModel.getLogEventResult(), this, mLogEventResultObserver);
    }

    private final Observer<Resource<CrmCreateDataSelectionDTO>> mOptionsObserver = new Observer<Resource<CrmCreateDataSelectionDTO>>() {
        @Override
        public void onChanged(Resource<CrmCreateDataSelectionDTO> resource) {
            // A missing value or status 0 keeps the progress shown; any other status counts as
            // finished, whether or not it succeeded.
            if (resource == null || resource.mStatus == 0) {
                mProgress.setVisibility(View.VISIBLE);
                return;
            }
            mProgress.setVisibility(View.GONE);
            CrmCreateDataSelectionDTO options = resource.getData();
            ArrayList<String> relatableTypes = new ArrayList<>();
            boolean manyWho = false;
            // On failure the options are null: the toast warns, but the pager is still built with
            // no relatable types and many-who off.
            if (options != null) {
                relatableTypes.addAll(options.getRelatableTypes());
                manyWho = options.getTaskMetadata() != null && options.getTaskMetadata().isManyWhoEnabled();
            } else {
                Toast.makeText(getContext(), R.string.record_loading_error_string, Toast.LENGTH_SHORT).show();
            }
            // Set only once per pager view, so a repeated emission keeps the existing pages.
            if (mPager.getAdapter() == null) {
                // The "attendees" list goes to the adapter unchanged and may be null.
                ArrayList<String> emails = getArguments().getStringArrayList("attendees");
                mPager.setAdapter(new TitledPagerAdapter(emails, manyWho, relatableTypes));
            }
        }
    };

    private final Observer<ConsumableResource<SalesforceLogEventResponse>> mLogEventResultObserver =
            new Observer<ConsumableResource<SalesforceLogEventResponse>>() {
        @Override
        public void onChanged(ConsumableResource<SalesforceLogEventResponse> resource) {
            // Consumed results are ignored, so a re-delivered value does not toast or finish a
            // second time.
            if (resource == null || resource.isConsumed()) {
                return;
            }
            if (resource.mStatus == 0) {
                mProgress.setVisibility(View.VISIBLE);
                return;
            }
            mProgress.setVisibility(View.GONE);
            SalesforceLogEventResponse response = resource.getValueAndConsume();
            // Only status 1 with a response that has no errorMessage counts as logged; the model
            // is marked already logged before it is returned.
            if (resource.mStatus == 1 && response != null && response.errorMessage == null) {
                mLogEventModel.setAlreadyLogged(true);
                finishWithModel();
            } else {
                // The toast prefers the response's errorMessage, then the resource error's
                // message, then a generic failure string.
                String message = response != null && response.errorMessage != null ? response.errorMessage
                        : resource.getError() != null && resource.getError().message != null
                        ? resource.getError().message : getString(R.string.add_primary_record_failed);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments, so only the save menu shows.
        menu.clear();
        inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home behaves like Back.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void save() {
        // Selections are copied into the model first on both paths, so the returned model matches
        // the pages.
        mLogEventModel.setWhosFromCrmData(mWhos.getSelectedRecordsByRecordType());
        mLogEventModel.setWhatFromCrmData(mWhat.getSelectedRecordsByRecordType());
        if (mIsForCreateEvent) {
            // The event does not exist yet; the caller logs it once it is saved.
            finishWithModel();
            return;
        }
        Bundle args = getArguments();
        // Filled from the arguments; a missing start or end reads as 0, and a missing allDay reads
        // as false.
        CrmEventDTO eventDTO = new CrmEventDTO();
        eventDTO.setSubject(args.getString("title"));
        eventDTO.setDescription(args.getString("desc"));
        eventDTO.setLocation(args.getString("location"));
        eventDTO.setStartDateTime(args.getLong("start"));
        eventDTO.setEndDateTime(args.getLong("end"));
        eventDTO.setAllDay(args.getBoolean("allDay"));
        // Only the what goes on the event here; the whos reach the caller through the model after
        // a successful log.
        eventDTO.setWhat(mLogEventModel.getCrmWhat());
        // An event logged before under the same subject and start is updated rather than doubled.
        mViewModel.setLogEventRequest(eventDTO, true, eventDTO);
    }

    /**
     * Returns the model under "log_event_model" with RESULT_OK; a detached fragment returns and
     * finishes nothing.
     */
    private void finishWithModel() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("log_event_model", mLogEventModel));
            activity.finish();
        }
    }

    @Override
    public void objectsPicked(int requestId, SalesforceSelectedRecords salesforceSelectedRecords) {
        // Pages 0 and 1 share this fragment's selection already; copying it onto itself would empty it.
        SalesforceSelectedRecords selected = getSelectedItems(requestId);
        // For any other source, its contents replace those of the stored selection.
        if (selected != salesforceSelectedRecords) {
            selected.set(salesforceSelectedRecords);
        }
    }

    @Override
    public void onRecordTypeSelected(int requestId, String recordType, boolean isAdded) {
        // Only refreshes the menu; the record type itself is not stored here.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public SalesforceSelectedRecords getSelectedItems(int requestId) {
        // Request ids map to selections: 0 gives the whos, 1 the what, and anything else the
        // invitees.
        switch (requestId) {
            case 0:
                return mWhos;
            case 1:
                return mWhat;
            default:
                return mInvitees;
        }
    }

    /**
     * The two picker pages, titled for the tabs.
     */
    private class TitledPagerAdapter extends SalesforceLogEventPagerAdapter {
        TitledPagerAdapter(ArrayList<String> emails, boolean manyWho, ArrayList<String> relatableTypes) {
            super(getChildFragmentManager(), emails, manyWho, relatableTypes);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 gets the "related to" title.
            return getString(position == 0 ? R.string.contacts : R.string.related_to);
        }
    }
}
