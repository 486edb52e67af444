/*
 * Shows a search-as-you-type list of Salesforce email templates in the host's toolbar search view,
 * optionally narrowed to one folder. Each non-empty change of query text restarts a search loader,
 * and onLoadFinished hands the results to the adapter, first filtering them by folder ID when one
 * was given. For Classic searches a folder loader runs first; it fills a folder-ID-to-name map for
 * the adapter, and mFoldersLoaded holds queries back until it returns. The host must implement
 * RIQFragmentHost and may implement SalesforceTemplatePickerListener, which receives load errors
 * and the tapped template. The last sent query is kept in the saved instance state and replayed in
 * onResume.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceRecordSearchLoader;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SearchViewUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callbacks, search listener and row click listener; adapter callbacks tag
 * each template row so a click can recover its DTO.
 */
public class SalesforceTemplatePickerSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, SalesforceTemplatePickerAdapter.Listener, View.OnClickListener {
    /**
     * Loader IDs: 0 runs the keyword search, 1 loads the folder list; onCreateLoader and
     * onLoadFinished branch on them.
     */
    private static final int EMAIL_TEMPLATE_SEARCH_LOADER_ID = 0;
    private static final int EMAIL_TEMPLATE_LOAD_LOADER_ID = 1;
    /**
     * Used both as the key in the search loader's args bundle and in the saved instance state.
     */
    private static final String KEY_SEARCH_QUERY = "template_search_query";

    private RIQToolbarController mToolbarController;
    private SearchView mSearchView;
    private SalesforceTemplatePickerListener mListener;
    private SwipeRefreshLayout mRefreshLayout;
    private SalesforceTemplatePickerAdapter mAdapter;
    /**
     * Last non-empty query sent to the search loader; clearing the box does not overwrite it, so
     * the earlier text is what gets saved and replayed.
     */
    private String mCurrentQuery;
    /**
     * Organization ID from preferences, passed to both loaders as the data source.
     */
    private String mDataSourceId;
    /**
     * When non-null, search results are reduced to templates whose folder ID equals this value.
     */
    private String mFolderId;
    private String mFolderName;
    /**
     * Folder ID to name, filled from the folder load and handed to the adapter.
     */
    private Map<String, String> mFolderNameMap = new HashMap<>();
    private boolean mIsLightningTemplateSearch;
    /**
     * Set by the first folder load result, success or failure; until then Classic queries are not
     * sent.
     */
    private boolean mFoldersLoaded;
    private TextView mNoResultsLabel;

    /**
     * onCreate reads the arguments back under the same keys; folderId and folderName may be null
     * for a search over all templates.
     */
    public static SalesforceTemplatePickerSearchFragment newInstance(boolean isLightningTemplateSearch, String folderId, String folderName) {
        SalesforceTemplatePickerSearchFragment fragment = new SalesforceTemplatePickerSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLightningTemplateSearch", isLightningTemplateSearch);
        args.putString("folderId", folderId);
        args.putString("folderName", folderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        final RIQFragmentHost fragmentHost;
        try {
            // Instantiate the RIQFragmentHost so we can update the Toolbar in our parent activity
            fragmentHost = (RIQFragmentHost) context;
        } catch (final ClassCastException e) {
            // The calling context doesn't implement RIQFragmentHost, so throw
            throw new ClassCastException(context.toString() +
                    "must implement RIQFragmentHost");
        }
        mToolbarController = fragmentHost.getToolbarController();

        // Only the RIQFragmentHost cast is required; without this listener mListener stays null
        // and the error and selection callbacks are skipped.
        if (context instanceof SalesforceTemplatePickerListener) {
            mListener = (SalesforceTemplatePickerListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and can hide the menu's search icon.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mIsLightningTemplateSearch = getArguments().getBoolean("isLightningTemplateSearch");
            mFolderId = getArguments().getString("folderId", null);
            mFolderName = getArguments().getString("folderName", null);
        }
        mAdapter = new SalesforceTemplatePickerAdapter(this, true);
        mDataSourceId = RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId();

        // Restores the last sent query so onResume can run it again after recreation.
        if (savedInstanceState != null) {
            mCurrentQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
        }

        // Classic searches first load the folder list; onQueryTextChange holds queries back until
        // that load finishes, while Lightning searches skip this step.
        if (!mIsLightningTemplateSearch) {
            getLoaderManager().initLoader(EMAIL_TEMPLATE_LOAD_LOADER_ID, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("SalesforceTemplatePickerSearchFragment");
        final View view = inflater.inflate(R.layout.fragment_salesforce_template_search, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sfdc_template_search_recycler_view);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sfdc_templates_search_refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4);
        // Pull-to-refresh is disabled; the spinner is only switched from code as a loading
        // indicator.
        mRefreshLayout.setEnabled(false);

        mNoResultsLabel = (TextView) view.findViewById(R.id.sfdc_template_search_no_results_label);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RIQFragmentHost fragmentHost;
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RIQFragmentHost so we can update the Toolbar in our parent activity
            fragmentHost = (RIQFragmentHost) getContext();
        } catch (final ClassCastException e) {
            // The calling context doesn't implement RIQFragmentHost, so throw
            throw new ClassCastException(getContext().toString() +
                    "must implement RIQFragmentHost");
        }

        // Get and prepare the Toolbar for customization
        mToolbarController = fragmentHost.getToolbarController();
        // Clears the toolbar's current custom view before the search view is added.
        mToolbarController.resetToolbarView();

        // Enable the home button
        mToolbarController.setHomeButtonEnabled(true);

        // Inflate and customize the template search view
        final View toolbarView = RIQToolbarController.inflateToolbarView(getActivity(),
                R.layout.toolbar_search_view);
        mSearchView = (SearchView) toolbarView.findViewById(R.id.toolbar_search_view);
        mToolbarController.customizeToolbarView(Bundle.EMPTY, toolbarView);

        // Register this fragment to receive notifications when query text changes
        mSearchView.setOnQueryTextListener(this);

        // Register to stop refreshing when the user closes search
        mSearchView.setOnCloseListener(this);

        // The hint names the folder when one is given, otherwise the scope; for example a
        // Lightning search with no folder name uses all_lightning_templates.
        String templateSearchHint = getString(R.string.search_email_templates,
                !TextUtils.isEmpty(mFolderName) ? mFolderName :
                (mIsLightningTemplateSearch ?
                        getString(R.string.all_lightning_templates) :
                        getString(R.string.classic_templates)));

        mSearchView.setQueryHint(templateSearchHint);

        // Starts from an empty box and expands the view so it is ready for typing; the saved query
        // is applied later in onResume.
        mSearchView.setQuery("", true);
        mSearchView.setIconified(false);

        SearchViewUtil.disableCursorDrawable(mSearchView);
        SearchViewUtil.disableTextSelectionActionMode(mSearchView);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Existing items are cleared before this screen's menu is inflated, and its search icon is
        // hidden because the search view already sits in the toolbar.
        menu.clear();
        inflater.inflate(R.menu.salesforce_insert_template, menu);
        final MenuItem item = menu.findItem(R.id.salesforce_template_menu_search_icon);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts the last sent query back in the box so its results load again after recreation.
        mSearchView.setQuery(mCurrentQuery, true);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case EMAIL_TEMPLATE_SEARCH_LOADER_ID: {
                // This loader is only started through restartLoader in onQueryTextChange, whose
                // bundle always carries the query.
                String query = args.getString(KEY_SEARCH_QUERY);

                // The search covers only the EmailTemplate object type.
                List<String> objectTypes = new ArrayList<>(1);
                objectTypes.add("EmailTemplate");

                return new SalesforceRecordSearchLoader(getContext(), mDataSourceId, objectTypes, query, false, null, mIsLightningTemplateSearch);
            }

            case EMAIL_TEMPLATE_LOAD_LOADER_ID: {
                // Folder load: a records query for the Folder type with the external-only and
                // counts-only flags both off.
                LinkedHashSet<String> types = new LinkedHashSet<String>(1);
                types.add("Folder");

                CrmQueryDTO queryDto = createCrmQueryDTO(types, false, false);
                return new SalesforceRecordsLoader(getActivity(), mDataSourceId, queryDto);
            }

            default: {
                throw new IllegalArgumentException("unknown loader id :" + id);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The spinner stops when either loader finishes, so a folder load ending during a search
        // also hides it.
        mRefreshLayout.setRefreshing(false);
        Resource<SalesforceCrmResponse> response = (Resource<SalesforceCrmResponse>) data;
        // The first folder load, whatever its outcome, runs the query typed while it was pending.
        if (loader.getId() == EMAIL_TEMPLATE_LOAD_LOADER_ID && !mFoldersLoaded) {
            mFoldersLoaded = true;
            // Runs whatever is in the box now; if it is empty this only clears the list.
            onQueryTextChange(mSearchView.getQuery().toString());
        }

        SalesforceCrmResponse salesforceCrmResponse = response.getData();
        // A null payload counts as a failure for both loaders: the no-results label is shown and
        // the host is told.
        if (salesforceCrmResponse == null) {
            // TODO:  Revisit the error scenario when it comes to looking up template names + folder info.
            mNoResultsLabel.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onTemplateLoadingError(R.string.failed_to_load_templates);
            }
            return;
        }

        switch (loader.getId()) {
            case EMAIL_TEMPLATE_LOAD_LOADER_ID: {
                List<CrmDataDTO> folderDTOs = salesforceCrmResponse.mFolders;
                // Each folder is put in the map by ID, so a repeated ID overwrites its earlier
                // name; the same map instance goes to the adapter each time.
                if (folderDTOs != null && !folderDTOs.isEmpty()) {
                    for (CrmDataDTO folderDTO : salesforceCrmResponse.mFolders) {
                        mFolderNameMap.put(folderDTO.getId(), folderDTO.getName());
                    }

                    mAdapter.setFolderNameCache(mFolderNameMap);
                }
                break;
            }
            case EMAIL_TEMPLATE_SEARCH_LOADER_ID: {
                List<CrmEmailTemplateDTO> templateDTOs = salesforceCrmResponse.mEmailTemplates;
                // Set from the template list of a search only; a folder load leaves the label alone.
                mNoResultsLabel.setVisibility(templateDTOs == null || templateDTOs.isEmpty() ? View.VISIBLE : View.GONE);
                // Null or empty results leave the adapter as onQueryTextChange cleared it.
                if (templateDTOs != null && !templateDTOs.isEmpty()) {
                    // Example: with mFolderId F1 and results in folders F1, F2 and F1, only the
                    // two F1 templates are shown; if none match, the label is shown again.
                    if (mFolderId != null) {
                        List<CrmEmailTemplateDTO> templatesForFolder = new ArrayList<>();
                        for (CrmEmailTemplateDTO templateDTO : salesforceCrmResponse.mEmailTemplates) {
                            if (TextUtils.equals(templateDTO.getFolderId(), mFolderId)) {
                                templatesForFolder.add(templateDTO);
                            }
                        }
                        mNoResultsLabel.setVisibility(templatesForFolder.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.setFoldersAndTemplates(null, templatesForFolder);
                    } else {
                        mAdapter.setFoldersAndTemplates(null, salesforceCrmResponse.mEmailTemplates);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onDestroy() {
        // Only the search loader is destroyed here.
        LoaderManager.getInstance(this).destroyLoader(EMAIL_TEMPLATE_SEARCH_LOADER_ID);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Every text change clears the list first. Empty text stops the spinner, hides the label and
     * destroys the search loader so its result no longer reaches onLoadFinished. Non-empty text
     * starts a new search, unless a Classic search is still waiting for folders; then it is
     * dropped until onLoadFinished runs the box text. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.clear();
        if (TextUtils.isEmpty(newText)) {
            mRefreshLayout.setRefreshing(false);
            mNoResultsLabel.setVisibility(View.GONE);
            LoaderManager.getInstance(this).destroyLoader(EMAIL_TEMPLATE_SEARCH_LOADER_ID);
        } else if (mIsLightningTemplateSearch || mFoldersLoaded) {
            mCurrentQuery = newText;
            mRefreshLayout.setRefreshing(true);
            Bundle args = new Bundle(1);
            args.putString(KEY_SEARCH_QUERY, newText);
            // restartLoader drops any search in flight, so only the newest query's results are
            // delivered.
            LoaderManager.getInstance(this).restartLoader(EMAIL_TEMPLATE_SEARCH_LOADER_ID, args, this);
        }

        return true;
    }

    @Override
    public boolean onClose() {
        TrackingClient.logClick("btn_cancel_search",
                "SalesforceTemplatePickerSearchFragment");
        mRefreshLayout.setRefreshing(false);
        return true;
    }


    @Override
    public void onTemplateCreated(View view, CrmEmailTemplateDTO template) {
        // The tag carries the template so onClick can read it back; every row shares this fragment
        // as its click listener.
        view.setTag(template);
        view.setOnClickListener(this);
    }

    @Override
    public void onFolderCreated(View view, CrmDataDTO folder) {
        // do nothing. We will not be showing folders in search mode.
    }

    @Override
    public void onClick(View view) {
        // Only template rows react; nothing is sent when the tag or the listener is missing.
        if (view.getId() == R.id.sfdc_template_item) {
            TrackingClient.logClick("template_item",
                    "SalesforceTemplatePickerSearchFragment");

            // The keyboard is dismissed before the chosen template is handed to the host.
            KeyboardUtil.dismissKeyboard(getContext(), getView());
            CrmEmailTemplateDTO templateDTO = (CrmEmailTemplateDTO) view.getTag();
            if (mListener != null) {
                if (templateDTO != null) {
                    mListener.onTemplateSelected(templateDTO);
                }
            }
        }
    }

    /**
     * Builds the folder query used by the folder loader from the given object types and flags.
     */
    private CrmQueryDTO createCrmQueryDTO(
            final LinkedHashSet<String> types,
            final boolean externalOnly,
            final boolean countsOnly) {
        final CrmQueryDTO queryDTO = new CrmQueryDTO();
        queryDTO.setTypesString(types);
        queryDTO.setExternalOnly(externalOnly);
        queryDTO.setCountsOnly(countsOnly);
        return queryDTO;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last sent query, not the box text; after the box is cleared the earlier query
        // is still saved.
        outState.putString(KEY_SEARCH_QUERY, mCurrentQuery);
    }
}
