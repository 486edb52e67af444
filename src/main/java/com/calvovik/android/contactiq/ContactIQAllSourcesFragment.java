/*
 * Shows a contact's profile data as one flat list of section headers and value rows, with a
 * progress view while it loads. The name and email arrive as fragment arguments. onActivityCreated
 * subscribes the observer to the view model's live data and passes the email on; results then flow
 * through setContactIQData into updateUI, which rebuilds the adapter's items. When no profile data
 * is present, a summary header with the name and email is listed instead. The fragment is the
 * adapter's listener: a tap opens an email compose, a dialer, a map query or a browser depending
 * on the property name, and a long press copies the value to the clipboard.
 */
package com.calvovik.android.contactiq;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.compose.RIQComposeActivity;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.viewmodel.ContactIQAllSourcesViewModel;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.LocationUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.ContactIQDTO;
import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.ContactIQSectionDTO;
import com.calvovik.dto.client.ContactIQSocialPropertyDTO;

import java.util.ArrayList;
import java.util.List;

public class ContactIQAllSourcesFragment extends Fragment implements ContactIQPropertyListAdapter.Listener {

    /**
     * Latest profile data from the observer; while it is null, updateUI falls back to the name and
     * email summary.
     */
    private ContactIQDTO mContactIQData;
    private ContactIQPropertyListAdapter mAdapter;
    private View mLoadingView;
    private RecyclerView mRecyclerView;

    /**
     * Set from the arguments in onCreate; mEmail is also the key given to the view model and to
     * the last-call record.
     */
    private String mEmail;
    private String mName;

    /**
     * Stores name and email under the "name" and "email" keys that onCreate reads back; the Bundle
     * capacity of 2 matches the two entries.
     */
    public static ContactIQAllSourcesFragment newInstance(String name, String email) {
        ContactIQAllSourcesFragment fragment = new ContactIQAllSourcesFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString("name", name);
        bundle.putString("email", email);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Maps the resource status to the screen: 0 shows only the progress view, 1 shows the list
     * with the data, and 2 adds a no-connection snackbar before doing the same as 1. Any other
     * status, or a null resource, changes nothing.
     */
    private Observer<Resource<ContactIQDTO>> mContactIQAllSourcesObserver = new Observer<Resource<ContactIQDTO>>() {
        @Override
        public void onChanged(Resource<ContactIQDTO> resource) {
            if (resource != null) {

                switch (resource.mStatus) {

                    // loading
                    case 0:
                        showContent(false);
                        return;
                    // error: show the snackbar, then fall through and show whatever data is available
                    case 2:
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(), getString(R.string.msg_no_internet_connection), R.color.valencia, -1);

                    // success
                    case 1:
                        showContent(true);
                        setContactIQData(mName, mEmail, resource.getData());
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            mName = extras.getString("name");
            mEmail = extras.getString("email");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_iq_all_sources, container, false);

        mLoadingView = v.findViewById(R.id.contact_iq_all_sources_progress);
        mRecyclerView = v.findViewById(R.id.contact_iq_all_sources_recycler_view);

        WorkaroundLinearLayoutManager layoutManager = new WorkaroundLinearLayoutManager(getContext());

        mAdapter = new ContactIQPropertyListAdapter(getContext(), this);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContactIQAllSourcesViewModel viewModel = ViewModelProviders.of(this).get(ContactIQAllSourcesViewModel.class);
        // The fragment itself is the lifecycle owner here, so delivery follows the fragment's
        // lifecycle rather than its view's.
        viewModel.getContactIQLiveData().observe(this, mContactIQAllSourcesObserver);
        viewModel.setEmail(mEmail);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so this screen's title is shown again whenever it returns to the
        // foreground.
        getActivity().setTitle(R.string.all_sources);

        PhoneUtil.logCallPrompt(getContext(), getLayoutInflater());
    }

    /**
     * Exactly one of the list and the progress view is VISIBLE; the other is GONE, so it takes no
     * layout space.
     */
    private void showContent(boolean show) {
        int recyclerViewVisibilty = show ? View.VISIBLE : View.GONE;
        int loadingVisibility = show ? View.GONE : View.VISIBLE;

        mRecyclerView.setVisibility(recyclerViewVisibilty);
        mLoadingView.setVisibility(loadingVisibility);
    }

    private void setContactIQData(String name, String email, ContactIQDTO data) {
        mContactIQData = data;
        mEmail = email;
        mName = name;

        updateUI();
    }

    /**
     * The adapter exists only after onCreateView, so a call before the view is built returns
     * without building any items.
     */
    private void updateUI() {
        if (mAdapter == null) {
            return;
        }

        List<ContactIQAdapterItem> items = new ArrayList<>();

        if (mContactIQData != null && mContactIQData.getSections() != null) {
            for (ContactIQSectionDTO section : mContactIQData.getSections()) {

                // The "header" section is skipped entirely, and a section with a null or empty
                // property list gets no header row either, so the list never shows an empty
                // section.
                if ("header".equals(section.getName())) {
                    continue;
                }

                if (section.getProperties() == null || section.getProperties().isEmpty()) {
                    continue;
                }

                // Section headers are added with type 0 and value rows with type 1, matching the
                // newHeaderItem and newValueItem factories used with each.
                items.add(new ContactIQAdapterItem(ContactIQPropertyListItem.newHeaderItem(section), 0));
                for (ContactIQPropertyDTO prop : section.getProperties()) {

                    // A "social" property holds a list, and each entry becomes its own row through
                    // a new property that keeps the same name and primary flag; a property with
                    // three profiles therefore yields three rows. "image" properties yield no row
                    // at all.
                    if ("social".equals(prop.getName())) {
                        for (ContactIQSocialPropertyDTO social : (List<ContactIQSocialPropertyDTO>) prop.getValue()) {
                            ContactIQPropertyDTO newProp = new ContactIQPropertyDTO();
                            newProp.setName(prop.getName());
                            newProp.setValue(social);
                            newProp.setPrimary(prop.isPrimary());
                            ContactIQAdapterItem item = new ContactIQAdapterItem(ContactIQPropertyListItem.newValueItem(newProp), 1);
                            items.add(item);
                        }
                    } else if (!"image".equals(prop.getName())) {
                        ContactIQAdapterItem item = new ContactIQAdapterItem(ContactIQPropertyListItem.newValueItem(prop), 1);
                        items.add(item);
                    }
                }
            }
        } else {
            // Without profile data, the summary header is added only when the name or the email is
            // non-empty. For example, a name with no email gives a header plus one name row, and
            // when both are empty the list ends up empty.
            if ((!TextUtils.isEmpty(mName)) || (!TextUtils.isEmpty(mEmail))) {
                items.add(new ContactIQAdapterItem(ContactIQPropertyListItem.newHeaderItem(getString(R.string.contact_iq_contact_summary_header)), 0));
            }

            if (!TextUtils.isEmpty(mName)) {
                ContactIQPropertyDTO property = new ContactIQPropertyDTO();
                property.setName("name");
                property.setValue(mName);
                items.add(new ContactIQAdapterItem(ContactIQPropertyListItem.newValueItem(property), 1));
            }

            if (!TextUtils.isEmpty(mEmail)) {
                ContactIQPropertyDTO property = new ContactIQPropertyDTO();
                property.setName("email");
                property.setValue(mEmail);
                items.add(new ContactIQAdapterItem(ContactIQPropertyListItem.newValueItem(property), 1));
            }
        }

        // The whole item list is replaced on every call rather than updated piece by piece.
        mAdapter.setItems(items);
    }

    @Override
    public void onViewAllDataSourcesClicked() {

    }

    @Override
    public void onViewConnectionClicked(int position) {

    }

    @Override
    public void onClosestConnectionContactPhotoClicked(int position) {

    }

    @Override
    public void onViewMoreClosestConnectionsClicked() {

    }

    /**
     * Dispatches on the property name; any name other than the ones handled here does nothing.
     */
    @Override
    public void onPropertyClicked(ContactIQPropertyDTO property) {
        if (property == null) {
            return;
        }

        switch (property.getName()) {
            case "email":
                RIQComposeActivity.compose(getContext(), null, property.getValue().toString(), false);
                break;
            case "phone":
            case "mobile":
                // Before dialing, the current time is stored as the last call for this contact's
                // email.
                RIQDefaultSharedPreferences riqPrefs = RIQDefaultSharedPreferences.getInstance(getContext());
                riqPrefs.setLastLogCall(mEmail, System.currentTimeMillis(), null);

                PhoneUtil.attemptToDialPhoneNumber(getActivity(), property.getValue().toString(), null);
                break;
            case "address":
                LocationUtil.launchLocationForQuery(getActivity(), property.getValue().toString());
                break;
            case "social":
                // Each social row built in updateUI holds a single ContactIQSocialPropertyDTO as
                // its value. A profile without a URL opens nothing.
                ContactIQSocialPropertyDTO socialProperty = (ContactIQSocialPropertyDTO) property.getValue();

                if (socialProperty.getProfile() != null && !TextUtils.isEmpty(socialProperty.getProfile().getUrl())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socialProperty.getProfile().getUrl()));
                    getContext().startActivity(intent);
                }

                break;
        }
    }

    /**
     * Copies a text form of the value. For social entries this is the profile handle, or the
     * display name when there is no profile; for every other property it is the value's toString.
     */
    @Override
    public void onPropertyLongClicked(ContactIQPropertyDTO contactIQPropertyDTO) {
        if (contactIQPropertyDTO == null) {
            return;
        }

        String copiedValue;
        switch (contactIQPropertyDTO.getName()) {
            case "social":
                ContactIQSocialPropertyDTO socialProperty = (ContactIQSocialPropertyDTO) contactIQPropertyDTO.getValue();

                if (socialProperty.getProfile() == null) {
                    copiedValue = socialProperty.getDisplayName();
                } else {
                    copiedValue = socialProperty.getProfile().getHandle();
                }
                break;
            default:
                copiedValue = contactIQPropertyDTO.getValue().toString();
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The property name becomes the clip's label, and the copied value becomes its text.
        ClipData clip = ClipData.newPlainText(contactIQPropertyDTO.getName(), copiedValue);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), getString(R.string.copied_value, copiedValue), Toast.LENGTH_SHORT).show();
        }
    }
}
