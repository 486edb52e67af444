/*
 * Shows one person's details: a header with name, avatar and email, plus a list driven by
 * EntityPropertyAdapter and fed by five loaders. newInstance stores the person ID in the
 * arguments, and onCreate caches the context, broadcast manager, loader manager and inflater.
 * onCreateView then queues a property sync through RequestService, registers a receiver that
 * reloads person and property data on contact broadcasts, rebuilds the list around a reused
 * header, and starts every loader. Four result branches refill lists the adapter holds by
 * reference, while the person branch fills the header views. onDestroyView unregisters the
 * receiver and destroys all loaders.
 */
package com.calvovik.android.crm.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.ex.photo.Intents;
import com.android.ex.photo.provider.PhotoContract.Photo;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.editcontact.EditContactFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.ClosestConnectionsLoader;
import com.calvovik.android.data.loader.ListInfoLoader;
import com.calvovik.android.data.loader.SocialProfilesLoader;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.SocialProfileDTO;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionResultsDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all info about a person entity
 */
public class PersonFragment extends Fragment
  implements LoaderManager.LoaderCallbacks, View.OnClickListener {

  /**
   * The application context is used for the loaders and the broadcast manager, so neither keeps a
   * reference to the activity.
   */
  private Context mApplicationContext;
  private LocalBroadcastManager mLocalBroadcastManager;
  private BroadcastReceiver mBroadcastReceiver;

  /**
   * Each ID picks one branch in both onCreateLoader and onLoadFinished, so a new loader needs a
   * case in both.
   */
  private static final int LOADER_ID_PERSON = 1;
  private static final int LOADER_ID_LISTS = 2;
  private static final int LOADER_ID_PROPERTIES = 3;
  private static final int LOADER_ID_CLOSEST_CONNECTIONS = 4;
  private static final int LOADER_ID_SOCIAL_PROFILES = 5;

  /**
   * Argument key written by newInstance and read back in onCreateView.
   */
  private static final String PERSON_ID = "person_id";

  private LoaderManager mLoaderManager;
  private LayoutInflater mLayoutInflater;
  private EntityPropertyAdapter mPropertyAdapter;
  private String mPersonId;
  private String mOrganizationId;
  private String mAvatarUrl;
  /**
   * Kept across view re-creation and reused by onCreateView rather than inflated again.
   */
  private View mHeaderView;

  private MenuItem mMenuItemEdit;
  /**
   * Assigned only when the person loader returns a row, which is also when its click listener is
   * set, so onEmailClicked never runs before it exists.
   */
  private TextView personEmailView;

  /**
   * Shared with the adapter by reference. It is cleared in onCreateView because the lists loader
   * appends to it rather than replacing it.
   */
  private final List<EntityListInfoDTO> mMemberList = new ArrayList<>();

  /**
   * These lists are also handed to each new adapter, so loader callbacks change them in place and
   * then call notifyDataSetChanged.
   */
  private final List<EntityPropertyAdapter.PropertyItem> mPropertyItemList = new ArrayList<>();
  private final List<ContactConnectionDTO> mClosestConnections = new ArrayList<>();
  private final List<SocialProfileDTO> mSocialProfiles = new ArrayList<>();

  /**
   * Create a new instance with required arguments
   */
  public static PersonFragment newInstance(String personId) {
    // TextUtils.isEmpty is true for both null and "", so either one is rejected here.
    if (TextUtils.isEmpty(personId)) {
      throw new AssertionError("Trying to create PersonFragment for null person ID");
    }

    PersonFragment fragment = new PersonFragment();

    Bundle extras = new Bundle();
    extras.putString(PERSON_ID, personId);
    fragment.setArguments(extras);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mApplicationContext = getActivity().getApplicationContext();
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
    mLoaderManager = getLoaderManager();
    mLayoutInflater = getActivity().getLayoutInflater();
    // Without this, the fragment gets no onCreateOptionsMenu or onPrepareOptionsMenu calls.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.contact, menu);

    // Saved so onPrepareOptionsMenu can toggle visibility, which means that method relies on this
    // one running first.
    mMenuItemEdit = menu.findItem(R.id.action_edit);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;

    // Only the edit action is handled; any other item returns false so other handlers can still
    // take it.
    switch (item.getItemId()) {
      case R.id.action_edit:
        TrackingClient.logClick("menu_action_edit", "PersonFragment");
        EditContactFragment editContactFragment = EditContactFragment.newInstance(mPersonId);
        ((MainActivity) getActivity()).showContentFragment(editContactFragment);
        isHandled = true;
        break;
    }

    return isHandled;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    final MainActivity activity = (MainActivity) getActivity();
    // The item is shown only when an activity is attached, the stored organization preference
    // check passes, and the drawer is closed.
    boolean visible = activity != null && RIQDefaultSharedPreferences.getInstance(activity).isCalvoVikOrganization()
            && !activity.isDrawerOpen();

    mMenuItemEdit.setVisible(visible);

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TrackingClient.logPageView("PersonFragment");

    // Read here rather than in onCreate, but still before initLoader, because onCreateLoader
    // builds every query from this ID.
    mPersonId = getArguments().getString(PERSON_ID);

    // Request a sync of the person's contact properties
    Intent intent = new Intent(getActivity().getApplicationContext(), RequestService.class);
    intent.putExtra("content", 22);
    final String contentUriPerson = ContactProperties.CONTENT_URI.toString();
    // For person ID "p1", the URI is the ContactProperties content URI followed by
    // "/riq_personid/p1".
    Uri contentUri = Uri.parse(contentUriPerson + "/riq_personid/" + mPersonId);
    intent.putExtra("content_uri", contentUri);
    RequestService.enqueueWork(getContext(), intent);

    // restartLoader is used instead of initLoader so the existing loaders query again. The isAdded
    // check skips broadcasts that arrive while the fragment is detached.
    mBroadcastReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

        if (isAdded()) {
          getLoaderManager().restartLoader(LOADER_ID_PERSON, null, PersonFragment.this);
          getLoaderManager().restartLoader(LOADER_ID_PROPERTIES, null, PersonFragment.this);
        }
      }
    };
    // Registered once per view and unregistered in onDestroyView, so the two calls stay paired.
    mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
      Contacts.getBroadcastIntentFilter());

    // Inflate the view
    View rootView = inflater.inflate(R.layout.fragment_person, container, false);

    // Set the list adapter for the ListView
    ListView listView = (ListView) rootView.findViewById(R.id.person_property_list);

    // A view can have only one parent. A header still attached to the ListView of an earlier view
    // must be removed before addHeaderView, or adding it throws.
    if (mHeaderView == null) {
      mHeaderView = mLayoutInflater.inflate(R.layout.person_header, listView, false);
    } else if (mHeaderView.getParent() instanceof ListView) {
      ListView oldListView = (ListView) mHeaderView.getParent();
      oldListView.removeHeaderView(mHeaderView);
      oldListView.removeViewInLayout(mHeaderView);
    }

    // Passing false as isSelectable keeps the header from reacting to item clicks.
    listView.addHeaderView(mHeaderView, null, false);

    mMemberList.clear();
    // The adapter is new for each view, but the lists are the same ones, so earlier data shows
    // until the loaders deliver again.
    mPropertyAdapter = new EntityPropertyAdapter((MainActivity) getActivity(), "PersonFragment");
    mPropertyAdapter.setPropertyItemList(mPropertyItemList);
    mPropertyAdapter.setMemberList(mMemberList);
    mPropertyAdapter.setClosestConnections(mClosestConnections);
    mPropertyAdapter.setSocialProfiles(mSocialProfiles);
    listView.setAdapter(mPropertyAdapter);
    listView.setOnItemClickListener(mPropertyAdapter);

    // This must be read before initLoader, because the lists loader takes the organization ID in
    // its constructor.
    mOrganizationId = RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId();

    mLoaderManager.initLoader(LOADER_ID_PERSON, null, this);
    mLoaderManager.initLoader(LOADER_ID_LISTS, null, this);
    mLoaderManager.initLoader(LOADER_ID_PROPERTIES, null, this);
    mLoaderManager.initLoader(LOADER_ID_CLOSEST_CONNECTIONS, null, this);
    mLoaderManager.initLoader(LOADER_ID_SOCIAL_PROFILES, null, this);

    return rootView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.person_email:
        onEmailClicked();
        break;
      case R.id.person_image:
        // The photo viewer opens only when an avatar URL is present. It gets a single-photo list
        // whose uri and contentUri are both that URL.
        if (!TextUtils.isEmpty(mAvatarUrl)) {
          ArrayList<Photo> photoList = new ArrayList<>(1);
          Photo photo = new Photo();
          photo.uri = mAvatarUrl;
          photo.contentUri = photo.uri;
          photoList.add(photo);

          Intent photoIntent = Intents.newPhotoViewActivityIntentBuilder(getContext())
            .setPhotosList(photoList).build();

          getActivity().startActivity(photoIntent);
        }

        break;
    }
  }

  private void onEmailClicked() {
    TrackingClient.logClick("header_email", "PersonFragment");
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("plain/text");
    // The recipient array holds one address, taken from the text currently shown in the header's
    // email view.
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{personEmailView.getText()
      .toString()});
    intent.putExtra("fromemail", true);
    startActivity(intent);
  }

  public void setTitle(CharSequence title) {
    // A null or empty title is ignored, so the activity keeps the title it already has.
    if (title != null && !TextUtils.isEmpty(title.toString())) {
      getActivity().setTitle(title);
    }
  }

  @Override
  public Loader onCreateLoader(int loaderId, Bundle params) {
    switch (loaderId) {
      case LOADER_ID_PERSON:
        // A null projection returns every column, and the single selection argument matches the
        // row whose riqid equals the person ID.
        return new CursorLoader(mApplicationContext, Contacts.CONTENT_URI, null,
          "riqid" + " = ?", new String[]{mPersonId}, null);

      case LOADER_ID_LISTS:
        return new ListInfoLoader(mApplicationContext, mOrganizationId, mPersonId, null);

      case LOADER_ID_PROPERTIES:
        // Order by property type first, then by source type
        String sort = "CASE " +
          "type" + " WHEN 'name' THEN 1 " +
          " WHEN 'email' THEN 2 " +
          " WHEN 'phone' THEN 3 " +
          " WHEN 'address' THEN 4 " +
          " WHEN 'company' THEN 5 " +
          " WHEN 'title' THEN 6 " +
          " ELSE 3 END"
          + ", " + "source_type";
        // Selects only active rows (inactive == 0) of the six listed types for this person. With
        // the sort above, an email row (rank 2) comes before a phone row (rank 3), and two email
        // rows are ordered by source_type.
        return new CursorLoader(mApplicationContext, ContactProperties.CONTENT_URI, null,
          "riq_personid" + " IN (?)" + " AND " + "inactive" + " == 0" + " AND "
            + "type" + " IN ('name', 'email', 'phone', 'company', 'title', 'address')",
          new String[]{mPersonId}, sort);

      case LOADER_ID_CLOSEST_CONNECTIONS:
        return ClosestConnectionsLoader.newInstanceForPerson(mApplicationContext, mPersonId);

      case LOADER_ID_SOCIAL_PROFILES:
        return new SocialProfilesLoader(mApplicationContext, mPersonId);

      default:
        // An ID outside the five constants is a programming error, so it throws instead of
        // returning null.
        throw new IllegalArgumentException("unknown loader id " + loaderId);
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // Results that arrive after detachment are dropped, since the handlers call getString and
    // getActivity, which need an attached fragment.
    if (!isAdded()) {
      return;
    }
    // Each cast matches the loader type that onCreateLoader builds for that ID.
    switch (loader.getId()) {
      case LOADER_ID_PERSON:
        onPersonLoaderFinished((Cursor) data);
        break;
      case LOADER_ID_PROPERTIES:
        onPersonPropertiesLoaderFinished((Cursor) data);
        break;
      case LOADER_ID_LISTS:
        onListInfoLoaderFinished((List<EntityListInfoDTO>) data);
        break;
      case LOADER_ID_CLOSEST_CONNECTIONS:
        onClosestConnectionsLoaderFinished((ContactConnectionResultsDTO) data);
        break;
      case LOADER_ID_SOCIAL_PROFILES:
        onSocialProfilesLoaderFinished((List<SocialProfileDTO>) data);
        break;
    }
  }

  /**
   * The result map is keyed by person ID, so only this person's entry is copied. Null data or a
   * missing key leaves the list empty.
   */
  private void onClosestConnectionsLoaderFinished(ContactConnectionResultsDTO data) {
    mClosestConnections.clear();

    if (data != null) {
      List<ContactConnectionDTO> connections = data.getConnectionsMap().get(mPersonId);
      if (connections != null) {
        mClosestConnections.addAll(connections);
      }
    }
    mPropertyAdapter.notifyDataSetChanged();
  }

  private void onSocialProfilesLoaderFinished(List<SocialProfileDTO> data) {
    mSocialProfiles.clear();

    if (data != null) {
      mSocialProfiles.addAll(data);
    }

    mPropertyAdapter.notifyDataSetChanged();
  }

  private void onPersonPropertiesLoaderFinished(Cursor cursor) {
    mPropertyItemList.clear();

    // An empty cursor makes moveToFirst false and leaves the list empty. Column indices are looked
    // up once, before the loop.
    if (cursor.moveToFirst()) {
      int typeIndex = cursor.getColumnIndex("type");
      int valueIndex = cursor.getColumnIndex("value");
      int sourceTypeIndex = cursor.getColumnIndex("source_type");
      do {
        String type = cursor.getString(typeIndex);
        String value = cursor.getString(valueIndex);
        String sourceType = cursor.getString(sourceTypeIndex);
        EntityPropertyAdapter.PropertyItem property = new EntityPropertyAdapter.PropertyItem(type, sourceType, value);
        mPropertyItemList.add(property);
      } while (cursor.moveToNext());
    }
    mPropertyAdapter.notifyDataSetChanged();
  }

  /**
   * Updates the UI with the lists the person is a member of
   */
  private void onListInfoLoaderFinished(List<EntityListInfoDTO> data) {
    // The list is appended to, not cleared, so it depends on the clear in onCreateView. Null or
    // empty data still triggers a refresh.
    if (data != null && !data.isEmpty()) {
      mMemberList.addAll(data);
    }
    mPropertyAdapter.notifyDataSetChanged();
  }

  /**
   * Updates the UI with the person data
   */
  private void onPersonLoaderFinished(Cursor cursor) {

    // Only the first row is used. With no row, the header and title stay as they were and the
    // avatar URL stays unset, so tapping the image does nothing.
    if (cursor.moveToFirst()) {
      String name = cursor.getString(cursor.getColumnIndex("name"));
      mAvatarUrl = cursor.getString(cursor.getColumnIndex("img_med"));
      // The raw img_med value is passed through NetworkUtil.getWebUrl before it is stored,
      // displayed or opened in the viewer.
      mAvatarUrl = NetworkUtil.getWebUrl(mAvatarUrl);
      String email = cursor.getString(cursor.getColumnIndex("email"));
      ImageView avatarView = (ImageView) mHeaderView.findViewById(R.id.person_image);
      avatarView.setOnClickListener(this);
      TextView nameView = (TextView) mHeaderView.findViewById(R.id.person_name);
      personEmailView = (TextView) mHeaderView.findViewById(R.id.person_email);

      // A placeholder string is used for both the title and the name view, so neither is left
      // blank.
      if (TextUtils.isEmpty(name)) {
        // Add default name if not present
        name = getString(R.string.missing_name);
      }

      setTitle(name);
      nameView.setText(name);

      personEmailView.setText(email);
      personEmailView.setOnClickListener(this);

      // ic_contact_picture is supplied as the placeholder image for the avatar view.
      PicassoHelper.loadRoundedCorner(getActivity(), mAvatarUrl, R.drawable.ic_contact_picture,
        avatarView);
    }
  }

  @Override
  public void onLoaderReset(Loader arg0) {
    // Do nothing
  }

  @Override
  public void onDestroyView() {
    // Every loader is destroyed, so the next onCreateView's initLoader calls create fresh loaders
    // and the lists loader appends to a list that has just been cleared.
    mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    mBroadcastReceiver = null;
    mLoaderManager.destroyLoader(LOADER_ID_LISTS);
    mLoaderManager.destroyLoader(LOADER_ID_PERSON);
    mLoaderManager.destroyLoader(LOADER_ID_PROPERTIES);
    mLoaderManager.destroyLoader(LOADER_ID_CLOSEST_CONNECTIONS);
    mLoaderManager.destroyLoader(LOADER_ID_SOCIAL_PROFILES);
    super.onDestroyView();
  }


}
