/*
 * Browses templates through a folder stack held in an activity-scoped
 * SalesforceTemplatesViewModel. onResume reads the top folder and either builds the root rows
 * locally or restarts the one loader. onCreateLoader picks the loader from that folder's kind and
 * id. onLoadFinished stamps the kind onto the returned subfolders and fills the adapter. The
 * adapter hands back each bound row: a folder tap pushes the folder and runs onResume again, while
 * template taps, search and load errors go to the host's SalesforceTemplatePickerListener.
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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceEmailTemplatesByFolderLoader;
import com.calvovik.android.data.loader.SalesforceLightningFoldersAndTemplatesLoader;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Browses Salesforce email templates. The root shows the recently used templates and two folders,
 * classic and Lightning; opening a folder pushes it on the activity's folder stack and lists its
 * subfolders and templates. The host pops the stack on Back and calls {@link #onResume()}.
 */
public class SalesforceTemplatePickerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Resource<?>>, SalesforceTemplatePickerAdapter.Listener {

    /** Folder kinds, kept in each folder's data type so a folder knows how to load. */
    static final String CLASSIC = "ClassicFolder";
    static final String LIGHTNING = "LightningFolder";

    /**
     * The only loader id. Restarting it replaces any earlier load, so only results for the current
     * top folder reach onLoadFinished.
     */
    private static final int FOLDER_LOADER = 0;

    private SalesforceTemplatesViewModel mTemplatesViewModel;
    /**
     * Set only when the host activity implements the interface. Otherwise it stays null, and every
     * call through it is guarded.
     */
    private SalesforceTemplatePickerListener mListener;
    private SalesforceTemplatePickerAdapter mAdapter;
    /**
     * Read from preferences once in onCreate and never null afterwards. These entries are shown as
     * the template rows at the root.
     */
    private List<CrmEmailTemplateDTO> mRecentTemplates;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mNoResultsLabel;
    /**
     * The organization id from preferences, passed as the data source to every loader.
     */
    private String mDataSourceId;

    public static SalesforceTemplatePickerFragment newInstance() {
        return new SalesforceTemplatePickerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SalesforceTemplatePickerListener) {
            mListener = (SalesforceTemplatePickerListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to the activity so the folder stack is shared with the host, which pops it on
        // Back.
        mTemplatesViewModel = ViewModelProviders.of(getActivity()).get(SalesforceTemplatesViewModel.class);
        mDataSourceId = RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId();
        mRecentTemplates = RIQDefaultSharedPreferences.getInstance(getContext()).getRecentEmailTemplates();
        if (mRecentTemplates == null) {
            mRecentTemplates = new ArrayList<>();
        }
        // Not search mode, so template subtitles show the description or subject, never the folder
        // name.
        mAdapter = new SalesforceTemplatePickerAdapter(this, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("SalesforceTemplatePickerFragment");
        View view = inflater.inflate(R.layout.fragment_salesforce_template_search, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.sfdc_template_search_recycler_view);
        recyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        mRefreshLayout = view.findViewById(R.id.sfdc_templates_search_refresh_layout);
        // Swipe-to-refresh is turned off. The layout's spinner is driven only through
        // setRefreshing, as a loading indicator.
        mRefreshLayout.setEnabled(false);
        mNoResultsLabel = view.findViewById(R.id.sfdc_template_search_no_results_label);
        return view;
    }

    /**
     * Shows the folder on top of the stack, or the root.
     */
    @Override
    public void onResume() {
        super.onResume();
        CrmDataDTO folder = mTemplatesViewModel.getTopFolder();
        ((RIQFragmentHost) getActivity()).getToolbarController().setTitle(
                folder != null ? folder.getName() : getString(R.string.salesforce_email_templates));
        mNoResultsLabel.setVisibility(View.GONE);
        if (folder == null) {
            // Destroys the folder loader so a late result from a folder cannot replace the root
            // rows.
            LoaderManager.getInstance(this).destroyLoader(FOLDER_LOADER);
            mRefreshLayout.setRefreshing(false);
            // Root folders carry only a kind and a name, with no id. onCreateLoader and the search
            // action use the missing id to tell a kind's root from a real folder.
            List<CrmDataDTO> roots = new ArrayList<>(2);
            roots.add(rootFolder(CLASSIC, getString(R.string.classic_templates)));
            roots.add(rootFolder(LIGHTNING, getString(R.string.all_lightning_templates)));
            mAdapter.setFoldersAndTemplates(roots, mRecentTemplates);
        } else {
            // Clears the rows so the previous folder's contents are not shown while the new ones
            // load.
            mAdapter.clear();
            mRefreshLayout.setRefreshing(true);
            // restartLoader is used instead of initLoader so each new top folder starts a fresh
            // load, built by onCreateLoader from the current stack.
            LoaderManager.getInstance(this).restartLoader(FOLDER_LOADER, null, this);
        }
    }

    private static CrmDataDTO rootFolder(String kind, String name) {
        CrmDataDTO folder = new CrmDataDTO();
        folder.setDataType(kind);
        folder.setName(name);
        return folder;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Example: any Lightning folder, root or not, uses the Lightning loader with its id, which
        // is unset for the root. A classic folder with an id loads its templates by folder. The
        // classic root has no id and falls through to a records query for type "Folder".
        CrmDataDTO folder = mTemplatesViewModel.getTopFolder();
        if (LIGHTNING.equals(folder.getDataType())) {
            return new SalesforceLightningFoldersAndTemplatesLoader(getContext(), mDataSourceId, folder.getId());
        } else if (folder.getId() != null) {
            return new SalesforceEmailTemplatesByFolderLoader(getContext(), mDataSourceId, folder.getId());
        }
        // The classic root lists the classic folders.
        LinkedHashSet<String> types = new LinkedHashSet<>(1);
        types.add("Folder");
        CrmQueryDTO query = new CrmQueryDTO();
        query.setTypesString(types);
        return new SalesforceRecordsLoader(getContext(), mDataSourceId, query);
    }

    @Override
    public void onLoadFinished(Loader<Resource<?>> loader, Resource<?> data) {
        mRefreshLayout.setRefreshing(false);
        // A null resource, or a payload of any other type, takes the error branch below.
        Object result = data != null ? data.getData() : null;
        List<CrmDataDTO> folders = null;
        List<CrmEmailTemplateDTO> templates = null;
        if (result instanceof SalesforceCrmResponse) {
            // Only folders come from this payload, so templates stays null and the adapter shows
            // folder rows only.
            folders = ((SalesforceCrmResponse) result).mFolders;
        } else if (result instanceof CrmQueryResultDTO) {
            folders = ((CrmQueryResultDTO) result).getFolders();
            templates = ((CrmQueryResultDTO) result).getEmailTemplates();
        } else {
            // On error the rows cleared by onResume stay empty, the no-results label shows, and
            // the host is told.
            mNoResultsLabel.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onTemplateLoadingError(R.string.failed_to_load_templates);
            }
            return;
        }
        // Subfolders open the same way as their parent.
        String kind = mTemplatesViewModel.getTopFolder().getDataType();
        // Example: inside a Lightning folder, every returned subfolder gets "LightningFolder" as
        // its data type. Tapping one then goes to the Lightning loader again, whatever data type
        // the response carried.
        if (folders != null) {
            for (CrmDataDTO folder : folders) {
                folder.setDataType(kind);
            }
        }
        mAdapter.setFoldersAndTemplates(folders, templates);
        // The label shows only when both folders and templates came back empty.
        mNoResultsLabel.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Resource<?>> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating, so items already in the host's menu are dropped
        // instead of duplicated.
        menu.clear();
        inflater.inflate(R.menu.salesforce_insert_template, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.salesforce_template_menu_search_icon) {
            TrackingClient.logClick("action_search", "SalesforceTemplatePickerFragment");
            CrmDataDTO folder = mTemplatesViewModel.getTopFolder();
            if (mListener != null) {
                // At the root, and in a kind's root folder, the search covers the whole kind.
                boolean lightning = folder != null && LIGHTNING.equals(folder.getDataType());
                // Passes the Lightning flag and the folder id, which is null at the root and in a
                // kind's root. The folder name is passed only for a folder that has an id.
                mListener.onSearchTemplates(lightning, folder != null ? folder.getId() : null,
                        folder != null && folder.getId() != null ? folder.getName() : null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTemplateCreated(View view, final CrmEmailTemplateDTO template) {
        // The click handler is set again on every bind, so a recycled row always acts on the
        // template it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingClient.logClick("template_item", "SalesforceTemplatePickerFragment");
                if (mListener != null) {
                    mListener.onTemplateSelected(template);
                }
            }
        });
    }

    @Override
    public void onFolderCreated(View view, final CrmDataDTO folder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingClient.logClick("folder_item", "SalesforceTemplatePickerFragment");
                // Pushes the folder, then calls onResume directly, because the fragment is already
                // resumed and nothing else would reload it.
                mTemplatesViewModel.addFolderToStack(folder);
                onResume();
            }
        });
    }

    /**
     * Drops a template from the recent ones shown at the root.
     */
    public void removeRecentEmailTemplate(CrmEmailTemplateDTO template) {
        // Removes entries backwards so later indexes stay valid. The adapter holds its own copy of
        // the rows, so the template is also removed there; that also drops a row with the same id
        // from a folder currently shown.
        for (int i = mRecentTemplates.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(mRecentTemplates.get(i).getId(), template.getId())) {
                mRecentTemplates.remove(i);
            }
        }
        mAdapter.removeTemplate(template);
    }
}
