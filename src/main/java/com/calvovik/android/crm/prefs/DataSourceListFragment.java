/*
 * Shows the user's data sources plus add entries. The rows come from a CursorLoader on the data
 * source content URI, and the parsed list is handed to DataSourceListAdapter. The host activity
 * must implement DataSourceListFragmentListener. It receives taps on connected rows and add
 * requests passed up from the adapter, and it supplies an organization id to switch to. Each load
 * also updates needs-attention tracking and may switch the stored organization, broadcasting that
 * change locally. Salesforce entries are filtered out before display.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.R;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

public class DataSourceListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        DataSourceListAdapter.DataSourceListAdapterListener {
    private static final int LOADER_DATA_SOURCES = 1;
    private ListView mDataSourceListView;
    private DataSourceListAdapter mDataSourceListAdapter;
    /**
     * Set from the context in onAttach unless already assigned. onLoadFinished uses it without a
     * null check.
     */
    DataSourceListFragmentListener mListener;

    public static DataSourceListFragment newInstance() {
        DataSourceListFragment fragment = new DataSourceListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An already assigned listener is kept. Otherwise, a context that does not implement the
        // interface fails at once.
        if (mListener == null) {
            if (context instanceof DataSourceListFragmentListener) {
                mListener = (DataSourceListFragmentListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingClient.logPageView("AccountSettings.connected_accounts");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_data_source_list, container, false);

        mDataSourceListView = (ListView) view.findViewById(R.id.data_source_list_view);
        mDataSourceListAdapter = new DataSourceListAdapter(getActivity());
        mDataSourceListAdapter.setListener(this);
        mDataSourceListView.setAdapter(mDataSourceListAdapter);
        mDataSourceListView.setOnItemClickListener(this);

        // The loader starts only after the adapter exists, because onLoadFinished writes straight
        // into it.
        getLoaderManager().initLoader(LOADER_DATA_SOURCES, null, this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.pref_data_sources);
        // Requests a data refresh on every resume. New rows reach the list only through the
        // loader.
        DataSources.refreshData(getActivity());
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed along with the view, and onCreateView starts it again for the
        // next view.
        getLoaderManager().destroyLoader(LOADER_DATA_SOURCES);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows are tagged with their DataSource in the adapter's getView. An untagged view is
        // ignored.
        DataSource dataSource = (DataSource) view.getTag();
        if (dataSource == null) {
            return;
        }

        if (mListener != null) {
            String accountId = dataSource.getId();
            int connectionStatus = DataSourceConnectionStatus.getConnectionStatusByDataSourceStatus(dataSource);
            // Data sources that are not connected yet have no settings to show
            if (connectionStatus != 1) {
                TrackingClient.logClick("show_data_source_settings", "AccountSettings.connected_accounts");
                mListener.onShowDataSourceSettings(
                        accountId,
                        dataSource.getDisplayName(),
                        dataSource.getPropertyValue("email"),
                        dataSource.getUri(), connectionStatus,
                        dataSource.getHideInbox(),
                        dataSource.getEnableNotifications());
            }
        }
    }

    @Override
    public void onAddNewDataSource(String dataSourceUri) {
        if (mListener != null) {
            // Only the four known uris log a click event, but every uri, including null, is still
            // forwarded.
            if ("com.calvovik.data.exchange.ews".equals(dataSourceUri)) {
                TrackingClient.logClick("add_data_source_exchange", "AccountSettings.connected_accounts");
            } else if ("com.calvovik.data.email.google".equals(dataSourceUri)) {
                TrackingClient.logClick("add_data_source_gmail", "AccountSettings.connected_accounts");
            } else if ("com.calvovik.data.salesforce".equals(dataSourceUri)) {
                TrackingClient.logClick("add_data_source_sfdc", "AccountSettings.connected_accounts");
            } else if ("com.calvovik.data.office365".equals(dataSourceUri)) {
                TrackingClient.logClick("add_data_source_office365", "AccountSettings.connected_accounts");
            }
            mListener.onAddNewDataSource(dataSourceUri);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_DATA_SOURCES) {
            // Sorting by uri first groups rows by source type, then orders them by display name
            // ignoring case.
            String sortOrder = "uri, display_name COLLATE NOCASE ASC";
            return new CursorLoader(getActivity(), DataSources.CONTENT_URI, null, null,
                    null, sortOrder);
        } else {
            throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null cursor yields an empty list, so the adapter still shows its defaults.
        List<DataSource> dataSourceList = (data != null) ?
                DataSources.loadAll((Cursor) data) : new ArrayList<DataSource>();

        // When the listener names an organization id, each data source with that id becomes the
        // stored organization. The change is broadcast only while the fragment is added to its
        // activity. switchToOrganizationId is called again for every item.
        if (!TextUtils.isEmpty(mListener.switchToOrganizationId())) {
            for (DataSource dataSource : dataSourceList) {
                if (dataSource.getId().equals(mListener.switchToOrganizationId())) {
                    RIQDefaultSharedPreferences.getInstance(getActivity())
                            .updateOrganization(dataSource);

                    if (isAdded()) {
                        Intent intent = new Intent(
                                "com.calvovik.android.pref/organization_changed");
                        intent.putExtra("organization_has_changed", true);
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(intent);
                    }
                }
            }
        }

        // Needs-attention tracking sees every source, Salesforce included, while the list shows
        // only the filtered copy.
        DataSourceManager.getInstance().updateNeedsAttentionStatus(dataSourceList);
        mDataSourceListAdapter.changeData(filterOutSalesforce(dataSourceList));
    }

    /**
     * Removes Salesforce data sources from the list shown in the UI.
     */
    private List<DataSource> filterOutSalesforce(List<DataSource> dataSourceList) {
        // A new list is built, so the input list is left unchanged.
        List<DataSource> filteredDataSources = new ArrayList<>();
        for (DataSource dataSource : dataSourceList) {
            if (!"com.calvovik.data.salesforce".equals(dataSource.getUri())) {
                filteredDataSources.add(dataSource);
            }
        }
        return filteredDataSources;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Don't do anything on reset
    }

    /**
     * Implemented by the host activity. onShowDataSourceSettings receives the status code from
     * DataSourceConnectionStatus and the source's hide-inbox and notification flags.
     */
    public interface DataSourceListFragmentListener {
        String switchToOrganizationId();

        void onAddNewDataSource(String dataSourceUri);

        void onShowDataSourceSettings(String dataSourceId, String dataSourceName, String email,
                String uri, int connectionStatus,boolean excludeFromInbox,
                boolean notificationEnabled);
    }
}
