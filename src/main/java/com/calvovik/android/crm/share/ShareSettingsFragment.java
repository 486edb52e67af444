/*
 * Shows one check for sharing the email and a list of the conversation's people, each with its own
 * check. onCreate starts loading through ShareSettings right away with the Uri argument. Because
 * the load can finish before onCreateView has built the views, onLoadSuccess then only sets
 * mPendingPopulate, and onCreateView populates instead. A load problem shows a toast and finishes
 * the host activity. saveSettings reads the checks and hands them to ShareSettings.save.
 */
package com.calvovik.android.crm.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.mail.ContactInfo;
import com.android.mail.RIQContactInfo;
import com.calvovik.android.R;
import com.calvovik.android.data.network.dto.SharingMarkerState;
import com.calvovik.android.data.network.dto.UrnContentSharingSettingDTO;
import com.calvovik.android.ui.RIQCheckedTextView;

import java.util.List;
import java.util.Map;

public class ShareSettingsFragment extends Fragment {

  private TextView mHeader;
  private RIQCheckedTextView mShareThisEmail;
  private LinearLayout mProgressBar;
  private ListView mSharePeople;
  private ShareSettings mShareSettings;
  private SelectablePeopleAdapter mPeopleAdapter;
  /**
   * Starts true and is ANDed with each person's state, so it stays true only when every listed
   * person is shared, including when the list is empty.
   */
  private boolean mAllShared = true;
  private boolean mPendingPopulate;

  public static ShareSettingsFragment newInstance(Uri uri) {

    Bundle bundle = new Bundle();
    bundle.putParcelable("URI", uri);

    ShareSettingsFragment fragment = new ShareSettingsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FragmentActivity activity = getActivity();
    mPeopleAdapter = new SelectablePeopleAdapter(activity);
    mShareSettings = new ShareSettings(activity, new ShareSettings.Callbacks() {
      @Override
      public void onLoadSuccess() {
        // The views do not exist yet, so populating waits for onCreateView.
        if (mShareThisEmail == null) {
          mPendingPopulate = true;
          return;
        }
        populateViews();
      }

      @Override
      public void onLoadProblem(int errorResId) {
        Activity activity = getActivity();
        // Skips the toast and finish when the fragment is detached or the activity is already
        // finishing.
        if (activity == null || activity.isFinishing()) {
          return;
        }
        Toast.makeText(activity, R.string.share_settings_no_conversation, Toast.LENGTH_LONG).show();
        activity.finish();
      }
    });

    // The key must match the one used in newInstance.
    Uri uri = getArguments().getParcelable("URI");

    mShareSettings.load(uri);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_share_settings, container, false);

    mShareThisEmail = (RIQCheckedTextView) view.findViewById(R.id.share_this_email_checkbox);
    mShareThisEmail.setImageResource(R.drawable.ic_sharing_24_biscay);

    mHeader = (TextView) view.findViewById(R.id.share_separator);
    mProgressBar = (LinearLayout) view.findViewById(R.id.share_progress_container);
    mSharePeople = (ListView) view.findViewById(R.id.share_people_list);
    mSharePeople.setAdapter(mPeopleAdapter);
    // Completes a populate that onLoadSuccess deferred because the views were missing.
    if (mPendingPopulate) {
      mPendingPopulate = false;
      populateViews();
    }
    return view;
  }

  private void populateViews() {
    boolean sharingCurrentEmail =
        mShareSettings.getServerSettings().getFirstMarkerState() == SharingMarkerState.ON;
    mShareThisEmail.setChecked(sharingCurrentEmail);

    Map<String, RIQContactInfo> contactInfoMap = mShareSettings.getContactInfoMap();
    List<UrnContentSharingSettingDTO> peopleSettings = mShareSettings.getServerSettings().mPeopleSharing;
    if (peopleSettings != null) {
      // ShareSettings.save pairs the adapter's selection values with mPeopleSharing by position,
      // so rows are added in that list's order.
      for (UrnContentSharingSettingDTO person : peopleSettings) {
        final String email = person.targetUrn.id;
        // Without contact info, the row gets a null name and photo and shows only the address.
        ContactInfo contactInfo = contactInfoMap.get(email);
        boolean isSharing = mShareSettings.isSelected(email);
        mAllShared &= isSharing;
        mPeopleAdapter.add(
            contactInfo == null ? null : contactInfo.name,
            email,
            contactInfo == null ? null : contactInfo.photo,
            isSharing);
      }
      mPeopleAdapter.setEveryoneSelected(mAllShared);
      mPeopleAdapter.notifyDataSetChanged();
    }

    // With no people, the header and the list are hidden and only the email check remains.
    if (mPeopleAdapter.isEmpty()) {
      mHeader.setVisibility(View.GONE);
      mSharePeople.setVisibility(View.GONE);
    } else {
      mHeader.setVisibility(View.VISIBLE);
      mSharePeople.setVisibility(View.VISIBLE);
    }

    // Hidden in every case once the loaded data is shown.
    mProgressBar.setVisibility(View.GONE);
  }

  public void saveSettings(final ResultCallback callback) {
    boolean shareEmail = mShareThisEmail.isChecked();
    boolean[] peopleToShare = mPeopleAdapter.getSelectionValues();
    mShareSettings.save(shareEmail, peopleToShare, callback);
  }
}
