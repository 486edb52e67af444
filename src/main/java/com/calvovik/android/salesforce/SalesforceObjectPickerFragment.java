/*
 * A searchable list of Salesforce records of the given types, fed by two loaders: one for records
 * related to the given emails, one for free-text search. onCreate reads the arguments and builds
 * the adapter with a display name for each type. onStart starts the related loader unless a search
 * is active, and typing two or more characters restarts the search loader. mRelatedRecords caches
 * the related result, so the list returns to it without reloading whenever the query is cleared or
 * a record is checked. Picks leave through notifyPicked, which finds the listener and drops empty
 * lists.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceRecordSearchLoader;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceSelectedRecords;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Picks Salesforce records of the given types: first the records related to the given emails,
 * then whatever the search box finds. Single select reports a tapped record at once; multi select
 * collects checked records until {@link #onSelectionConfirmed()}. Picks go to the target fragment,
 * else the parent fragment, else the activity, when it implements {@link ObjectPickedListener}.
 */
public class SalesforceObjectPickerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Resource<SalesforceCrmResponse>>,
        SearchView.OnQueryTextListener,
        SalesforceEntitiesAdapter.OnItemClickListener,
        SalesforceEntitiesAdapter.OnItemSelectedListener {

    /**
     * Receives a copy of the picked records with the picker's request id, so one listener can
     * serve several pickers.
     */
    public interface ObjectPickedListener {
        void objectsPicked(int requestId, List<CrmDataDTO> objects);
    }

    /**
     * Loader ids; onLoadFinished tells the two results apart by them.
     */
    private static final int RELATED_RECORDS_LOADER = 0;
    private static final int SEARCH_RECORDS_LOADER = 1;

    /**
     * Captured in onAttach because onCreate and the loaders use it as a Context before any view
     * exists.
     */
    protected Activity mActivity;
    protected int mRequestId;
    protected ArrayList<String> mTypes;
    protected ArrayList<String> mEnabledTypes;
    protected ArrayList<String> mEmails;
    protected ArrayList<String> mSingleSelectTypes;
    protected boolean mMultiSelect;
    protected SalesforceEntitiesAdapter mAdapter;
    /**
     * Multi-select state; it is passed to the adapter on every refresh, so checked rows stay
     * checked in both the related and search lists.
     */
    protected SalesforceSelectedRecords mSalesforceSelectedRecords = new SalesforceSelectedRecords();

    private String mTitle;
    private String mQuery;
    /**
     * Cached related result; a failed load stores an empty response here.
     */
    private SalesforceCrmResponse mRelatedRecords;
    private SearchView mSearchView;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private View mNoResults;

    /**
     * @param singleSelectTypes types of which at most one record stays selected in multi select
     * @param title             title for the screen, or null to keep the current one
     */
    public static SalesforceObjectPickerFragment newInstance(int requestId, ArrayList<String> types,
                                                             ArrayList<String> enabledTypes, ArrayList<String> emails,
                                                             boolean multiSelect, ArrayList<String> singleSelectTypes,
                                                             String title) {
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);
        args.putStringArrayList("types", types);
        args.putStringArrayList("enabled_types", enabledTypes);
        args.putStringArrayList("emails", emails);
        args.putBoolean("multi_select", multiSelect);
        args.putStringArrayList("single_select_types", singleSelectTypes);
        args.putString("title", title);
        SalesforceObjectPickerFragment fragment = new SalesforceObjectPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without arguments reads defaults: request id 0, null lists, false for
        // multi select.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        mRequestId = args.getInt("request_id");
        mTypes = args.getStringArrayList("types");
        // Must not stay null: it is iterated below and handed to both loaders.
        if (mTypes == null) {
            mTypes = new ArrayList<>();
        }
        mEnabledTypes = args.getStringArrayList("enabled_types");
        mEmails = args.getStringArrayList("emails");
        mMultiSelect = args.getBoolean("multi_select");
        mSingleSelectTypes = args.getStringArrayList("single_select_types");
        mTitle = args.getString("title");

        // Types missing from the cached metadata are named from their type id.
        Map<String, SalesforceCrmObject> crmTypes = SalesforceMetadata.getAllObjectsById(mActivity,
                RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId());
        // Keeps the order of the requested types.
        List<SalesforceCrmObject> displayTypes = new ArrayList<>(mTypes.size());
        for (String type : mTypes) {
            SalesforceCrmObject crmObject = crmTypes.get(type);
            displayTypes.add(crmObject != null ? crmObject
                    : new SalesforceCrmObject(type, SalesforceUtil.getNameForObjectTypeId(mActivity, type)));
        }
        // Subclasses may replace this adapter in their own onCreate.
        mAdapter = new SalesforceEntitiesAdapter(mActivity, this, mMultiSelect ? 1 : 0, displayTypes, mEnabledTypes);
        // Checks reach onItemSelected through this listener; taps reach onItemClick through the
        // constructor's listener.
        mAdapter.setOnItemSelectedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_object_picker, container, false);
        mSearchView = view.findViewById(R.id.salesforce_object_picker_search);
        mSearchView.setQueryHint(getString(R.string.search_salesforce));
        // Expanded so the search box shows, then focus is cleared so the keyboard does not open on
        // entry.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);
        mRecyclerView = view.findViewById(R.id.salesforce_object_picker_list);
        mRecyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mAdapter);
        mProgressBar = view.findViewById(R.id.salesforce_object_picker_progress);
        mNoResults = view.findViewById(R.id.salesforce_object_picker_no_results);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mTitle != null) {
            mActivity.setTitle(mTitle);
        }
        // While a query is set, the search results stay on screen; initLoader reuses an existing
        // loader's data instead of reloading.
        if (TextUtils.isEmpty(mQuery)) {
            LoaderManager.getInstance(this).initLoader(RELATED_RECORDS_LOADER, null, this);
        }
    }

    @Override
    public Loader<Resource<SalesforceCrmResponse>> onCreateLoader(int id, Bundle args) {
        String orgId = RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId();
        // Progress shows for both loaders; onLoadFinished hides it.
        setProgressVisible(true);
        if (id == SEARCH_RECORDS_LOADER) {
            return new SalesforceRecordSearchLoader(mActivity, orgId, mTypes, mQuery, false);
        }
        // Without emails there is nothing related to look up; the list waits for a search.
        CrmQueryDTO query = null;
        if (mEmails != null && !mEmails.isEmpty()) {
            query = SalesforceUtil.buildCrmQueryForLookup(mActivity, mEmails);
            // An empty type list leaves the lookup's own types as they are.
            if (!mTypes.isEmpty()) {
                query.setTypesString(new LinkedHashSet<>(mTypes));
            }
        }
        // The query may be null here, when there are no emails.
        return new SalesforceRecordsLoader(mActivity, orgId, query);
    }

    @Override
    public void onLoadFinished(Loader<Resource<SalesforceCrmResponse>> loader, Resource<SalesforceCrmResponse> data) {
        setProgressVisible(false);
        SalesforceCrmResponse response = data != null ? data.getData() : null;
        boolean isSearch = loader.getId() == SEARCH_RECORDS_LOADER;
        if (!isSearch) {
            // Related results are cached even when hidden, so clearing the search shows them
            // without a reload.
            mRelatedRecords = response != null ? response : new SalesforceCrmResponse();
            if (!TextUtils.isEmpty(mQuery)) {
                // A search began meanwhile; its results stay on screen.
                return;
            }
        }
        mAdapter.setSalesforceRecords(response, isSearch, mSalesforceSelectedRecords);
        if (mNoResults != null) {
            // The no-results view shows only for a search with fewer than one row; an empty
            // related list shows nothing extra.
            mNoResults.setVisibility(isSearch && (response == null || response.mSize < 1) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Resource<SalesforceCrmResponse>> loader) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching already happens on text change; returning true marks the submit as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        mQuery = query;
        // Queries shorter than two characters show the related records again.
        if (TextUtils.isEmpty(query) || query.length() < 2) {
            // Destroying the search loader keeps a late search result from replacing the related
            // list: typing "a" after "ab" drops the "ab" search.
            LoaderManager.getInstance(this).destroyLoader(SEARCH_RECORDS_LOADER);
            showRelatedRecords();
        } else {
            // restartLoader drops the previous search, so only results for the newest text arrive.
            LoaderManager.getInstance(this).restartLoader(SEARCH_RECORDS_LOADER, null, this);
        }
        return true;
    }

    /**
     * Single select: the tapped record is the pick.
     */
    @Override
    public void onItemClick(SalesforceEntitiesAdapter.EntityItem item) {
        CrmDataDTO record = item.getSalesforceRecord();
        // The type is stamped on the record, so listeners can group it without the adapter item.
        record.setDataType(item.getCrmType());
        KeyboardUtil.dismissKeyboard(mActivity, getView());
        notifyPicked(Collections.singletonList(record));
    }

    /**
     * Multi select: a checked record joins the selection, an unchecked one leaves it.
     */
    @Override
    public void onItemSelected(SalesforceEntitiesAdapter.EntityItem item) {
        CrmDataDTO record = item.getSalesforceRecord();
        String type = item.getCrmType();
        if (item.getEnabled()) {
            // For a single-select type, earlier picks of that type are removed first; iterating
            // over a copy avoids changing the list during the loop.
            if (mSingleSelectTypes != null && mSingleSelectTypes.contains(type)) {
                for (CrmDataDTO selected : new ArrayList<>(mSalesforceSelectedRecords.getSelectedRecordsOfType(type))) {
                    mSalesforceSelectedRecords.removeRecord(type, selected);
                }
            }
            mSalesforceSelectedRecords.addRecord(type, record);
        } else {
            mSalesforceSelectedRecords.removeRecord(type, record);
        }
        // Leaves any search after each check, so the related list shows with the new selection.
        resetViewAfterItemSelected();
    }

    /**
     * Reports the whole selection.
     */
    protected void onSelectionConfirmed() {
        // An empty selection reports nothing, because notifyPicked skips empty lists.
        notifyPicked(mSalesforceSelectedRecords.getAllSelectedRecords());
    }

    /**
     * Leaves any search and shows the related records with the current selection.
     */
    protected void resetViewAfterItemSelected() {
        if (getView() != null) {
            KeyboardUtil.dismissKeyboard(mActivity, getView());
        }
        if (!TextUtils.isEmpty(mQuery)) {
            // Clearing mQuery first lets a related result that arrives later be shown again.
            mQuery = null;
            LoaderManager.getInstance(this).destroyLoader(SEARCH_RECORDS_LOADER);
            if (mSearchView != null) {
                // mQuery is already null, so any text-change callback this triggers only shows the
                // related records again.
                mSearchView.setQuery(null, false);
                mSearchView.clearFocus();
            }
        }
        showRelatedRecords();
    }

    private void showRelatedRecords() {
        if (mNoResults != null) {
            mNoResults.setVisibility(View.GONE);
        }
        // Before the related load finishes, the list is given null records.
        if (mRelatedRecords != null) {
            mAdapter.setSalesforceRecords(mRelatedRecords, false, mSalesforceSelectedRecords);
        } else {
            mAdapter.setSalesforceRecords(null, false, mSalesforceSelectedRecords);
        }
    }

    private void notifyPicked(List<CrmDataDTO> records) {
        ObjectPickedListener listener = null;
        // Lookup order: target fragment first, then parent fragment, then activity.
        if (getTargetFragment() instanceof ObjectPickedListener) {
            listener = (ObjectPickedListener) getTargetFragment();
        } else if (getParentFragment() instanceof ObjectPickedListener) {
            listener = (ObjectPickedListener) getParentFragment();
        } else if (mActivity instanceof ObjectPickedListener) {
            listener = (ObjectPickedListener) mActivity;
        }
        // Nothing is sent without a listener or with an empty list; listeners get a copy, so later
        // selection changes do not alter it.
        if (listener != null && !records.isEmpty()) {
            listener.objectsPicked(mRequestId, new ArrayList<>(records));
        }
    }

    private void setProgressVisible(boolean visible) {
        // Loader callbacks can arrive when no view exists, so a missing bar is skipped.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
