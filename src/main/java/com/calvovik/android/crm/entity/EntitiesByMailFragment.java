/*
 * Shows the records related to a set of email addresses: persons whose contact-property value
 * matches one of the addresses, each followed by the lists they appear in. onStart builds a fresh
 * EntitiesAdapter and starts two loaders, one for list memberships and one cursor over contact
 * properties. onStop destroys both loaders, so the data is loaded again each time the fragment
 * starts. Each result goes to the adapter's setListInfo or setPersons, and the adapter merges them
 * once both have arrived.
 */
package com.calvovik.android.crm.entity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.ListInfoLoader;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

public class EntitiesByMailFragment extends Fragment implements LoaderManager.LoaderCallbacks {
  private static final String ARG_EMAILS = "emails";
  /**
   * Saved-state key for mLogAttachmentStarted, which this class only saves and restores.
   */
  private static final String LOG_ATTACHMENT_STARTED = "log_attachment_started";

  /**
   * Loader ids used by onCreateLoader and onLoadFinished.
   */
  private static final int LOADER_LIST_INFO = 0;
  private static final int LOADER_PERSON = 1;

  private ArrayList<String> mEmails;

  private LoaderManager mLoaderManager;
  private RecyclerView mRecyclerView;
  private EntitiesAdapter mAdapter;
  private String mOrganizationId;
  private RIQFragmentController mFragmentController;
  public boolean mLogAttachmentStarted = false;
  private Activity mActivity;

  public static EntitiesByMailFragment newInstance(ArrayList<String> emails) {
    EntitiesByMailFragment entitiesFragment = new EntitiesByMailFragment();
    Bundle args = new Bundle();
    args.putStringArrayList(ARG_EMAILS, emails);
    entitiesFragment.setArguments(args);
    return entitiesFragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The activity is captured here and later used as context, for the title and for the host
    // cast.
    mActivity = getActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The addresses come only from the arguments set by newInstance.
      mEmails = getArguments().getStringArrayList(ARG_EMAILS);
    }
    if (savedInstanceState != null) {
      mLogAttachmentStarted = savedInstanceState.getBoolean(LOG_ATTACHMENT_STARTED);
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The hosting activity must implement RIQFragmentHost, or this cast throws.
    RIQFragmentHost host = (RIQFragmentHost) mActivity;
    mFragmentController = host.getFragmentController();
  }

  @Override public void onStart() {
    super.onStart();
    // Runs after onCreateView and onActivityCreated, so the recycler view and controller are
    // already set when the adapter is built.
    mLoaderManager = getLoaderManager();
    RIQDefaultSharedPreferences defaultPrefs = RIQDefaultSharedPreferences.getInstance(mActivity);
    mOrganizationId = defaultPrefs.getOrganizationId();
    mAdapter = new EntitiesAdapter(mFragmentController);
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(mAdapter);
    }
    // Because onStop destroys both loaders, these calls create new ones, and their results reach
    // the new adapter.
    mLoaderManager.initLoader(LOADER_LIST_INFO, null, this);
    mLoaderManager.initLoader(LOADER_PERSON, null, this);
  }

  @Override public void onStop() {
    mLoaderManager.destroyLoader(LOADER_LIST_INFO);
    mLoaderManager.destroyLoader(LOADER_PERSON);
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
    // The title is set again on every resume.
    mActivity.setTitle(R.string.related_records);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    TrackingClient.logPageView("RIQEntitiesByMailFragment");
    View view = inflater.inflate(R.layout.fragment_entities_by_mail, container, false);
    mRecyclerView = (RecyclerView)view.findViewById(R.id.mail_entities_list);
    // use this setting to improve performance if we know that changes
    // in content do not change the layout size of the RecyclerView
    mRecyclerView.setHasFixedSize(true);

    // use a linear layout manager
    RecyclerView.LayoutManager layoutManager = new WorkaroundLinearLayoutManager(mActivity);
    mRecyclerView.setLayoutManager(layoutManager);

    return view;
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_LIST_INFO: {
        // Loads list memberships for the organization id and the addresses.
        return new ListInfoLoader(mActivity, mOrganizationId, mEmails);
      }

      case LOADER_PERSON: {
        // Builds an IN clause with one placeholder per address, and the addresses bind to them in
        // order; three addresses give three bound arguments.
        String predicate = "value IN ("
                + RIQContentProvider.makePlaceholders(mEmails.size()) + ")";
        return new CursorLoader(mActivity,
                ContactProperties.CONTENT_URI_PSEUDO_NAME_WITH_CONTACT,
                null, predicate, mEmails.toArray(new String[mEmails.size()]), null);

      }

      default: {
        throw new IllegalArgumentException("unknown loader id "+id);
      }
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // There is no default case, so results from any other id are ignored; the casts must match
    // what onCreateLoader returns.
    switch (loader.getId()) {
      case LOADER_LIST_INFO: {
        List<EntityListInfoDTO> listInfo = (List<EntityListInfoDTO>) data;
        mAdapter.setListInfo(listInfo);
        break;
      }

      case LOADER_PERSON: {
        Cursor cursor = (Cursor) data;
        // Contacts.loadAll turns the cursor rows into PersonDTOs for the adapter.
        List<PersonDTO> persons = Contacts.loadAll(cursor);
        mAdapter.setPersons(persons);
        break;
      }
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving if we have requested a log attachment
    outState.putBoolean(LOG_ATTACHMENT_STARTED, mLogAttachmentStarted);
  }
}
