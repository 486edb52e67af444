/*
 * Shows the organization choices in a single-choice list and records the user's pick in shared
 * preferences. Loader 0 queries organizations and loader 1 queries Salesforce data sources. Which
 * loaders run depends on whether the user is a demo user and on the type of the stored
 * organization. Each finished load replaces one list in the adapter and re-checks the adapter's
 * selected row. A click sends a local broadcast saying whether the choice changed, saves the new
 * organization when it did, and refreshes Salesforce metadata when a Salesforce organization is
 * now selected.
 */
package com.calvovik.android.crm.prefs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.providers.Organizations;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.List;

/** Fragment that displays a ListView of Organizations */
public class OrganizationListFragment extends Fragment implements
    LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
  private ListView mOrganizationListView;
  private LocalBroadcastManager mLocalBroadcastManager;
  private RIQDefaultSharedPreferences mDefaultSharedPreferences;
  private OrganizationListAdapter mOrganizationListAdapter;

  public static OrganizationListFragment newInstance() {
    return new OrganizationListFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TrackingClient.logPageView("AccountSettings.organization_settings");

    mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

    mDefaultSharedPreferences = RIQDefaultSharedPreferences.getInstance(getActivity());

    // Demo users get both lists. Other users get only the list that matches the type of their
    // current organization.
    if (RIQAccount.isDemoUser(getActivity())) {
      getLoaderManager().initLoader(0, null, OrganizationListFragment.this);
      getLoaderManager().initLoader(1, null, OrganizationListFragment.this);
    } else if (mDefaultSharedPreferences.isSalesforceOrganization()) {
      getLoaderManager().initLoader(1, null, OrganizationListFragment.this);
    } else {
      getLoaderManager().initLoader(0, null, OrganizationListFragment.this);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_organization_list, container, false);

    mOrganizationListView = (ListView) view.findViewById(R.id.organization_list_view);
    // A new adapter is created for each view, so it is empty until a loader delivers, and
    // onLoadFinished writes into whichever adapter is current.
    mOrganizationListAdapter = new OrganizationListAdapter(getActivity());
    mOrganizationListView.setAdapter(mOrganizationListAdapter);
    mOrganizationListView.setOnItemClickListener(this);
    mOrganizationListView.setEmptyView(view.findViewById(android.R.id.empty));

    // Loader 0 is destroyed with the view, so it is started again for the new view.
    if (RIQAccount.isDemoUser(getActivity())
        || !mDefaultSharedPreferences.isSalesforceOrganization()) {
      getLoaderManager().initLoader(0, null, OrganizationListFragment.this);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.pref_organization);
    Organizations.refreshData(getActivity());
  }

  @Override
  public void onDestroyView() {
    // Only loader 0 is torn down here; loader 1 survives view recreation.
    getLoaderManager().destroyLoader(0);
    super.onDestroyView();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row tag set by the adapter tells CalvoVik rows from Salesforce rows, both for tracking
    // here and for the update below.
    if (view.getTag() instanceof OrganizationDTO) {
      TrackingClient.logClick("organization_item_calvovik", "AccountSettings.organization_settings");
    } else {
      TrackingClient.logClick("organization_item_salesforce", "AccountSettings.organization_settings");
    }

    boolean hasChanged;
    // With no organization chosen yet, any click counts as a change; otherwise the clicked id is
    // compared with the stored one.
    if (RIQDefaultSharedPreferences.getInstance(getActivity()).isNoOrganization()) {
      hasChanged = true;
    } else {
      hasChanged = !((AbstractDTO) view.getTag()).getId().equals(
          RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());
    }

    // The broadcast goes out on every click, with the flag telling receivers whether anything
    // actually changed.
    Intent orgChangedIntent = new Intent("com.calvovik.android.pref/organization_changed");
    orgChangedIntent.putExtra("organization_has_changed", hasChanged);
    mLocalBroadcastManager.sendBroadcast(orgChangedIntent);

    // The row is checked and the preference written only on a real change, so re-clicking the
    // current organization does not save it again.
    if (hasChanged) {
      mOrganizationListView.setItemChecked(position, true);
      if (view.getTag() instanceof OrganizationDTO) {
        mDefaultSharedPreferences.updateOrganization((OrganizationDTO) view.getTag());
      } else {
        mDefaultSharedPreferences.updateOrganization((DataSource) view.getTag());
      }
    }

    // This check reads the preference after any update, so it reflects the newly chosen
    // organization's type.
    if (mDefaultSharedPreferences.isSalesforceOrganization()) {
      SalesforceMetadata.refresh(getActivity(), true);
    }
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    switch (id) {
      case 0:
        // Organizations are ordered by user_count, largest first.
        return new CursorLoader(
            getActivity(), Organizations.CONTENT_URI, null, null, null, "user_count DESC");

      case 1:
        String[] selectionArgs;
        String selection;

        // Demo users see every ACTIVE Salesforce source. Other users see the Salesforce sources
        // whose riq_id equals the stored organization id, read when the loader is created.
        if (RIQAccount.isDemoUser(getActivity())) {
          selectionArgs = new String[] { "com.calvovik.data.salesforce",
              "ACTIVE" };
          selection = "uri = ? AND status = ?";
        } else {
          selectionArgs = new String[] { "com.calvovik.data.salesforce",
              RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId() };
          selection = "uri = ? AND riq_id = ?";
        }

        return new CursorLoader(
            getActivity(), DataSources.CONTENT_URI, null, selection, selectionArgs, null);

      default:
        // Only ids 0 and 1 are ever requested by this fragment; any other id is rejected.
        throw new IllegalArgumentException("unknown loader id " + id);
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    Cursor cursor = (Cursor) data;
    List<OrganizationDTO> riqOrgs;
    List<DataSource> sfdcOrgs;

    switch (loader.getId()) {
      case 0:
        // Each loader fills only its own list, leaving the other list in the adapter as it was.
        riqOrgs = Organizations.loadAll(cursor);
        mOrganizationListAdapter.setRIQOrganizations(riqOrgs);
        break;

      case 1:
        sfdcOrgs = DataSources.loadAll(cursor);
        mOrganizationListAdapter.setSalesforceOrganizations(sfdcOrgs);
        break;
    }

    // The check is re-applied after every load because a CalvoVik load shifts Salesforce
    // positions; for example, a selected Salesforce row at index 0 moves from position 0 to 3 once
    // 3 organizations arrive.
    mOrganizationListView.setItemChecked(mOrganizationListAdapter.getSelectedPosition(), true);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // nothing to do
  }
}
