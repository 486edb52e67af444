/*
 * Shows one company contact as a header with name, industry, employee count and logo, above a
 * property list whose adapter also shows list memberships and closest connections. When the view
 * is created, it asks RequestService to refresh the contact and registers a local broadcast
 * receiver that reloads the contact cursor when that service broadcasts. It also starts three
 * loaders whose results are routed by id through onLoadFinished. The member and connection lists
 * belong to the fragment and are handed to the adapter by reference, so they are changed in place
 * and followed by notifyDataSetChanged.
 */
package com.calvovik.android.crm.entity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.ClosestConnectionsLoader;
import com.calvovik.android.data.loader.ListInfoLoader;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.CompanyContacts;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionResultsDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment used for displaying company contacts.
 */
public class CompanyContactFragment extends Fragment implements LoaderManager.LoaderCallbacks {

  /**
   * Argument key written by newInstance and read back in onCreateView.
   */
  private static final String EXTRA_PARAM_COMPANY_CONTACT_ID = "company_contact_id";

  /**
   * Loader ids used by onCreateLoader and onLoadFinished; they must stay distinct.
   */
  private static final int LOADER_COMPANY_CONTACT = 0;
  private static final int LOADER_COMPANY_CONTACT_MEMBERS_INFO = 1;
  private static final int LOADER_COMPANY_CONTACT_CLOSEST_CONNECTIONS = 2;

  private Context mApplicationContext;
  private LoaderManager mLoaderManager;
  private LocalBroadcastManager mLocalBroadcastManager;

  private String mCompanyContactId;
  /**
   * Kept across view re-creations so the header is inflated once and reattached each time.
   */
  private View mHeaderView;

  private LayoutInflater mLayoutInflater;
  private ListView mPropertyListView;
  private EntityPropertyAdapter mPropertyAdapter;
  private String mOrganizationId;

  /** Caches a list of group members. */
  private final List<EntityListInfoDTO> mMemberList = new ArrayList<>();
  /** Caches a list of closest connections. */
  private final List<ContactConnectionDTO> mClosestConnections = new ArrayList<>();

  /**
   * Created and registered in onCreateView, unregistered and cleared in onDestroyView.
   */
  private BroadcastReceiver mBroadcastReceiver;

  /**
   * The id goes into the arguments bundle, so a fragment rebuilt by the framework still knows
   * which contact to show.
   */
  public static CompanyContactFragment newInstance(@NonNull String companyContactId) {
    CompanyContactFragment companyContactFragment = new CompanyContactFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_PARAM_COMPANY_CONTACT_ID, companyContactId);
    companyContactFragment.setArguments(args);
    return companyContactFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loaders, the broadcast manager and the service intent all receive the application context
    // rather than the activity.
    mApplicationContext = getActivity().getApplicationContext();
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
    mLoaderManager = getLoaderManager();

    mLayoutInflater = getActivity().getLayoutInflater();
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TrackingClient.logPageView("CompanyContactFragment");

    mCompanyContactId = getArguments().getString(EXTRA_PARAM_COMPANY_CONTACT_ID);

    // Requests a refresh of this contact's row, addressed by the content URI built from
    // CompanyContacts.CONTENT_URI, "/riqid/" and the id; the fragment does not wait for it.
    Intent syncCompanyContact = new Intent(mApplicationContext, RequestService.class);
    syncCompanyContact.putExtra("content", 24);
    syncCompanyContact.putExtra("content_uri", Uri.parse(CompanyContacts.CONTENT_URI + "/riqid/" + mCompanyContactId));
    RequestService.enqueueWork(getContext(), syncCompanyContact);

    // The receiver does not inspect the intent, so every broadcast with this action reloads the
    // contact, whatever it refers to.
    IntentFilter intentFilter = new IntentFilter("com.calvovik.android.requestservice");
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Skips the reload when the fragment is no longer attached, since getLoaderManager needs
        // an attached fragment.
        if (!isAdded()) {
          return;
        }
        // restartLoader, unlike initLoader, discards the old loader and queries the provider
        // again.
        getLoaderManager().restartLoader(LOADER_COMPANY_CONTACT, null, CompanyContactFragment.this);
      }
    };

    mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

    View view = inflater.inflate(R.layout.fragment_company_contact, container, false);
    mPropertyListView = (ListView)view.findViewById(R.id.company_contact_property_list);
    // On a re-created view the old header may still belong to the previous list, so it is detached
    // before being added to the new one.
    if (mHeaderView == null) {
      mHeaderView = mLayoutInflater.inflate(R.layout.company_header, mPropertyListView, false);
    } else if (mHeaderView.getParent() != null) {
      ((ViewGroup) mHeaderView.getParent()).removeViewInLayout(mHeaderView);
    }
    // The header is added as not selectable and before setAdapter is called.
    mPropertyListView.addHeaderView(mHeaderView, null, false);
    mPropertyAdapter = new EntityPropertyAdapter((MainActivity) getActivity(), "CompanyContactFragment");
    // The adapter shares these list objects, so later clears and additions show up after
    // notifyDataSetChanged.
    mPropertyAdapter.setMemberList(mMemberList);
    mPropertyAdapter.setClosestConnections(mClosestConnections);
    mPropertyListView.setAdapter(mPropertyAdapter);
    mPropertyListView.setOnItemClickListener(mPropertyAdapter);
    // onListInfoLoaderFinished only appends, so the list is emptied here; without this a
    // re-created view would show every membership twice.
    mMemberList.clear();

    // Must be read before the loaders start, because onCreateLoader passes it to ListInfoLoader.
    mOrganizationId = RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId();
    // The contact cursor loader survives onDestroyView, so here it is reused and redelivers its
    // last cursor, while the other two were destroyed and start fresh.
    mLoaderManager.initLoader(LOADER_COMPANY_CONTACT, null, this);
    mLoaderManager.initLoader(LOADER_COMPANY_CONTACT_MEMBERS_INFO, null, this);
    mLoaderManager.initLoader(LOADER_COMPANY_CONTACT_CLOSEST_CONNECTIONS, null, this);

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

  @Override
  public void onDestroyView() {
    // Pairs with the registration in onCreateView, which runs again for each new view.
    mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    mBroadcastReceiver = null;

    // Only these two loaders are destroyed; the contact loader is kept for reuse.
    mLoaderManager.destroyLoader(LOADER_COMPANY_CONTACT_MEMBERS_INFO);
    mLoaderManager.destroyLoader(LOADER_COMPANY_CONTACT_CLOSEST_CONNECTIONS);
    super.onDestroyView();
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_COMPANY_CONTACT:
        // Queries the rows whose riqid column equals the contact id.
        return new CursorLoader(mApplicationContext, CompanyContacts.CONTENT_URI, null, "riqid = ?",
            new String[] { mCompanyContactId }, null);
      case LOADER_COMPANY_CONTACT_MEMBERS_INFO:
        return new ListInfoLoader(mApplicationContext, mOrganizationId, null, mCompanyContactId);
      case LOADER_COMPANY_CONTACT_CLOSEST_CONNECTIONS:
        return ClosestConnectionsLoader.newInstanceForAccount(mApplicationContext, mCompanyContactId);
      default:
        // Any id other than the three constants throws.
        throw new IllegalArgumentException("unknown loader id "+id);
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The casts are unchecked; each one must match the loader type returned for that id in
    // onCreateLoader.
    switch (loader.getId()) {
      case LOADER_COMPANY_CONTACT:
        onCompanyContactLoaderFinished((Cursor) data);
        break;
      case LOADER_COMPANY_CONTACT_MEMBERS_INFO:
        onListInfoLoaderFinished((List<EntityListInfoDTO>) data);
        break;
      case LOADER_COMPANY_CONTACT_CLOSEST_CONNECTIONS:
        onClosestConnectionsLoaderFinished((ContactConnectionResultsDTO) data);
        break;
      default:
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {}

  /**
   * Called when the closest connections data is loaded.
   */
  private void onClosestConnectionsLoaderFinished(@Nullable ContactConnectionResultsDTO data) {
    // Results replace the previous ones; when data is null the list ends up empty.
    mClosestConnections.clear();
    if (data != null) {
      Map<String, List<ContactConnectionDTO>> connectionsMap = data.getConnectionsMap();
      Set<PersonDTO> persons = data.getPersons();
      // Indexes the returned persons by id so each connection key can be matched to a person.
      Map<String, PersonDTO> personsMap = new HashMap<>();
      if (persons != null) {
        for (PersonDTO person : persons) {
          personsMap.put(person.getId(), person);
        }
      }
      if (connectionsMap != null) {
        // Adds one connection per key and ignores the lists stored as values; a key with no
        // matching person gives a connection with a null person. For example, keys "a" and "b"
        // with a person only for "a" yield two entries, the second with a null person.
        for (String id : connectionsMap.keySet()) {
          ContactConnectionDTO connection = new ContactConnectionDTO();
          connection.setConnectionPerson(personsMap.get(id));
          // Every connection built here gets a score of -1.
          connection.setScore(-1d);
          mClosestConnections.add(connection);
        }
      }
    }
    // Also notifies when data is null, so the adapter shows the emptied list.
    mPropertyAdapter.notifyDataSetChanged();
  }

  /**
   * Called when the group membership information is loaded.
   */
  private void onListInfoLoaderFinished(@Nullable List<EntityListInfoDTO> data) {
    // add loaded member infs
    if (data != null && !data.isEmpty()) {
      // Appends, relying on the clear in onCreateView; null or empty data adds nothing but still
      // refreshes the adapter.
      mMemberList.addAll(data);
    }
    mPropertyAdapter.notifyDataSetChanged();
  }

  /**
   * Display the given company contact information.
   */
  private void onCompanyContactLoaderFinished(Cursor data) {
    // An empty cursor leaves the header as it is.
    if (data.moveToFirst()) {
      int nameColumn = data.getColumnIndex("name");
      int industryColumn = data.getColumnIndex("industry");
      int employeeCountColumn = data.getColumnIndex("employee_count");
      int imageColumn = data.getColumnIndex("img_logo");

      String name = data.getString(nameColumn);
      String industry = data.getString(industryColumn);
      String employeeCount = data.getString(employeeCountColumn);
      String logo = data.getString(imageColumn);

      // org's neeed web url
      if (!TextUtils.isEmpty(logo)) {
        // Only a non-empty logo is converted with getWebUrl; an empty one is passed on as is and
        // the placeholder is shown.
        logo = NetworkUtil.getWebUrl(logo);
      }

      // The fallback name is used for both the activity title and the header.
      if (TextUtils.isEmpty(name)) {
        name = getString(R.string.missing_name);
      }

      ImageView logoImageView = (ImageView)mHeaderView.findViewById(R.id.company_image);
      TextView nameTextView = (TextView)mHeaderView.findViewById(R.id.company_name);
      TextView employeeCountTextView = (TextView)mHeaderView.findViewById(R.id.company_employee_count);
      TextView industryTextView = (TextView)mHeaderView.findViewById(R.id.company_industry);

      Activity activity = getActivity();
      activity.setTitle(name);
      nameTextView.setText(name);
      // A blank employee count or industry hides its line instead of showing an empty label.
      if (!TextUtils.isEmpty(employeeCount)) {
        employeeCountTextView.setText(getString(R.string.label_employee_count, employeeCount));
      } else {
        employeeCountTextView.setVisibility(View.GONE);
      }
      if (!TextUtils.isEmpty(industry)) {
        industryTextView.setText(getString(R.string.label_industry, industry));
      } else {
        industryTextView.setVisibility(View.GONE);
      }
      // ic_social_group is the placeholder while the logo loads or when there is none.
      PicassoHelper.loadRoundedCorner(getActivity(), logo, R.drawable.ic_social_group, logoImageView);
    }
  }
}
