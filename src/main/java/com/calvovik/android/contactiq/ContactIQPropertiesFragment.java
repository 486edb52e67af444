/*
 * Shows one contact's profile properties and closest connections as a single scrolling list. Three
 * LiveData sources feed it: contact data and closest connections come from activity-scoped view
 * models, and avatar URLs from a fragment-scoped one. The contact-data observer and the
 * connections observer both call updateUI, which rebuilds the whole list and hands it to the
 * adapter. The list holds section headers and value rows with a sources footer, or a name/email
 * fallback, then up to three connection rows and an optional view-more footer. Row clicks come
 * back through the adapter's Listener and open compose, the dialer, a browser, maps, the clipboard
 * or other screens.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.compose.RIQComposeActivity;
import com.calvovik.android.R;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsBottomSheetDialogFragment;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsItem;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsUtils;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsViewModel;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsViewMoreActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.ClosestConnectionsDTO;
import com.calvovik.android.data.model.NormalizedConnectionDTO;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.data.viewmodel.ContactIQViewModel;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.LocationUtil;
import com.calvovik.android.utils.PhoneUtil;
import com.calvovik.dto.client.ContactIQDTO;
import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.ContactIQSectionDTO;
import com.calvovik.dto.client.ContactIQSocialPropertyDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactIQPropertiesFragment extends Fragment implements
        ContactIQPropertyListAdapter.Listener {

    /**
     * Implemented by the host activity, which is cast to this type in onAttach. It is called once
     * per contact email, with the connection count, the first time closest connections are shown
     * for that email.
     */
    public interface Listener {
        void onNewClosestConnectionsFound(int count);
    }

    /**
     * Limits how many connection rows appear inline. When there are more connections than this, a
     * view-more footer row is added.
     */
    private static final int MAX_CLOSEST_CONNECTIONS_COUNT = 3;
    /**
     * Holds the latest non-empty avatar URL map. It is passed on to the bottom sheet and the
     * view-more screen so they can show the same images.
     */
    private Map<String, String> mContactIQImageMap = new HashMap<>();

    /**
     * The email and name go into the fragment arguments under "email" and "name", and onCreate
     * reads them back from there. Keeping them in arguments lets them survive when the system
     * re-creates the fragment.
     */
    public static ContactIQPropertiesFragment newInstance(String email, String name) {
        ContactIQPropertiesFragment fragment = new ContactIQPropertiesFragment();
        Bundle args = new Bundle(2);
        args.putString("email", email);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    private Listener mListener;
    private RecyclerView mRecyclerView;
    private ContactIQPropertyListAdapter mAdapter;
    /**
     * Filled by the closest-connections observer, which appends each emitted connection whose
     * mailbox is not one of the user's own accounts.
     */
    private ArrayList<NormalizedConnectionDTO> mClosestConnections = new ArrayList<>();
    private String mEmail;
    private String mName;
    /**
     * Becomes true once the contact-data resource has a non-zero status. Until then, connection
     * updates alone do not rebuild the list.
     */
    private boolean mDoneLoading = false;
    /**
     * Refers to the same object as mListener, cast to AppCompatActivity. It is needed to start the
     * view-more screen.
     */
    private AppCompatActivity mActivity;
    private ContactIQImageUrlViewModel mContactIQImageUrlViewModel;
    private final Observer<Map<String, String>> mContactIQImageUrlObserver =
            new Observer<Map<String, String>>() {
                @Override
                public void onChanged(@Nullable Map<String, String> imageUrls) {
                    // Null or empty maps are ignored so that an earlier set of URLs is not wiped
                    // out. This observer is registered in onActivityCreated, after onCreateView,
                    // so mAdapter already exists when it runs.
                    if (imageUrls != null && !imageUrls.isEmpty()) {
                        mContactIQImageMap = imageUrls;
                        mAdapter.setContactIQImageMap(imageUrls);
                    }
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Prevents setting the listener more than once.
        if (mListener == null) {
            // A host that does not implement Listener fails with the exception below. A host that
            // implements Listener but is not an AppCompatActivity fails on the cast instead.
            if (context instanceof Listener) {
                mListener = (Listener) context;
                mActivity = (AppCompatActivity) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance. Without arguments, getArguments returns
        // null and the next line throws.
        Bundle args = getArguments();
        mEmail = args.getString("email");
        mName = args.getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_iqproperties, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.contact_iq_properties_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getActivity()));
        mAdapter = new ContactIQPropertyListAdapter(getContext(), this);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The connections and contact-data view models are taken from the activity, so this
        // fragment shares their data with the host. The image view model is scoped to this
        // fragment. Every observer is tied to the fragment's lifecycle.
        ViewModelProviders.of(getActivity()).get(ClosestConnectionsViewModel.class)
                .getClosestConnections()
                .observe(this, mClosestConnectionsObserver);
        ContactIQViewModel model = ViewModelProviders.of(getActivity())
                .get(ContactIQViewModel.class);
        model.getContactIQLiveData().observe(this, mContactIQDTOObserver);
        model.getEvent().observe(this, mEventObserver);
        mContactIQImageUrlViewModel = ViewModelProviders.of(this).get(
                ContactIQImageUrlViewModel.class);
        mContactIQImageUrlViewModel.getContactIQImages().observe(this, mContactIQImageUrlObserver);
    }

    private void checkShouldShowNewClosestConnectionsPill() {
        Set<String> accountsVisited = RIQDefaultSharedPreferences
                .getInstance(getContext())
                .getContactIQClosestConnectionsAccountsVisited();
        // The email is saved to preferences before the listener is notified, so the pill and
        // highlight appear only once per contact. For example, if "a@x" is not yet recorded and
        // there are 2 connections, the host gets 2 and "a@x" is stored; later updateUI calls for
        // "a@x" skip this block.
        if (!accountsVisited.contains(mEmail) && !mClosestConnections.isEmpty()) {
            RIQDefaultSharedPreferences
                    .getInstance(getContext())
                    .updateContactIQClosestConnectionsAccountsVisited(mEmail);
            mListener.onNewClosestConnectionsFound(mClosestConnections.size());
            mAdapter.highlightClosestConnections();
        }
    }

    private final Observer<Integer> mEventObserver = new Observer<Integer>() {
        @Override
        public void onChanged(@Nullable Integer event) {
            // Event 0 asks to scroll to the closest connections
            if (event != null && event == 0) {
                scrollToClosestConnections();
            }
        }
    };

    public void scrollToClosestConnections() {
        // When connections are present, the final row is either the last connection row or the
        // view-more footer.
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    private Observer<Resource<ClosestConnectionsDTO>> mClosestConnectionsObserver =
            new Observer<Resource<ClosestConnectionsDTO>>() {
                @Override
                public void onChanged(@Nullable Resource<ClosestConnectionsDTO> resource) {
                    // A null resource, null data or null connection list is ignored, so
                    // mClosestConnections stays as it was.
                    if (resource != null && resource.getData() != null
                            && resource.getData().getConnections() != null) {
                        Set<String> accountEmails = ClosestConnectionsUtils.getAccountEmails(getContext());
                        for (NormalizedConnectionDTO connection : resource.getData()
                                .getConnections()) {
                            // Filters out connections whose mailbox belongs to one of the user's
                            // own accounts.
                            if (!accountEmails.contains(connection.getMailbox())) {
                                mClosestConnections.add(connection);
                            }
                        }
                        // While contact data is still loading, the connections are only stored.
                        // The contact-data observer's call to updateUI will include them.
                        if (mDoneLoading) {
                            updateUI();
                        }
                    }
                }
            };

    private ContactIQDTO mContactIQData;
    private Observer<Resource<ContactIQDTO>> mContactIQDTOObserver =
            new Observer<Resource<ContactIQDTO>>() {
                @Override
                public void onChanged(@Nullable Resource<ContactIQDTO> resource) {
                    if (resource != null) {
                        // Status 0 counts as still loading; any other status marks loading as
                        // done. The data is kept either way, so partial data shown during loading
                        // is rendered.
                        mDoneLoading = resource.mStatus != 0;
                        mContactIQData = resource.getData();
                    } else {
                        // A null resource counts as finished with no data, so updateUI falls back
                        // to the name and email rows.
                        mDoneLoading = true;
                        mContactIQData = null;
                    }
                    updateUI();
                }
            };

    private void updateUI() {
        // The observers can fire before onCreateView has created the adapter. In that case the
        // rebuild is skipped.
        if (mAdapter == null) {
            return;
        }

        // View types: 0 header, 1 value, 2 footer, 3 view more, 4 closest connection
        List<ContactIQAdapterItem> allItems = new ArrayList<>();
        if (mContactIQData != null
                && mContactIQData.getSections() != null) {
            for (ContactIQSectionDTO section : mContactIQData.getSections()) {
                // The section named "header" is never listed. A section with no properties adds
                // neither a header nor rows.
                if ("header".equals(section.getName())) {
                    continue;
                }
                if (section.getProperties() == null || section.getProperties().isEmpty()) {
                    continue;
                }
                ContactIQPropertyListItem sectionItem = ContactIQPropertyListItem.newHeaderItem(section);
                allItems.add(
                        new ContactIQAdapterItem(
                                sectionItem,
                                0));

                for (ContactIQPropertyDTO property : section.getProperties()) {
                    // A "social" property holds a list of profiles. Each profile becomes its own
                    // value row, built from a new DTO that copies the name and the primary flag.
                    // This lets the click handlers cast the value to a single
                    // ContactIQSocialPropertyDTO.
                    if ("social".equals(property.getName())) {
                        List<ContactIQSocialPropertyDTO> socialProperties =
                                (List<ContactIQSocialPropertyDTO>) property.getValue();
                        for (ContactIQSocialPropertyDTO oneSocialProperty : socialProperties) {
                            ContactIQPropertyDTO dto = new ContactIQPropertyDTO();
                            dto.setName(property.getName());
                            dto.setValue(oneSocialProperty);
                            dto.setPrimary(property.isPrimary());
                            allItems.add(new ContactIQAdapterItem(
                                    ContactIQPropertyListItem.newValueItem(dto),
                                    1));
                        }
                    } else if (!"image".equals(property.getName())) {
                        // Get name from contactiq service rather than utilizing passed in name
                        if("name".equals(property.getName())) {
                            String serverName = property.getDisplayValue();
                            if (!TextUtils.isEmpty(serverName)) {
                                // The server's name replaces the one passed in. The connections
                                // header below, and the screens opened later, then use it. A
                                // missing or empty server name keeps the previous value.
                                mName = serverName;
                            }
                        }
                        ContactIQPropertyListItem item = ContactIQPropertyListItem.newValueItem(
                                property);
                        allItems.add(new ContactIQAdapterItem(item,
                                1));
                    }
                }
            }
            // Added once after all sections whenever sections exist, even if every section was
            // skipped.
            ContactIQPropertyListItem item = ContactIQPropertyListItem.newFooterItem(getString(
                    R.string.show_all_contact_sources));
            allItems.add(new ContactIQAdapterItem(item,
                    2));
        } else {
            // No ContactIQ data, add name and email manually to list
            if (!TextUtils.isEmpty(mName) || !TextUtils.isEmpty(mEmail)) {
                ContactIQPropertyListItem item = ContactIQPropertyListItem.newHeaderItem(getString(
                        R.string.contact_iq_contact_summary_header));
                allItems.add(new ContactIQAdapterItem(item,
                        0));
            }
            if (!TextUtils.isEmpty(mName)) {
                ContactIQPropertyDTO dto = new ContactIQPropertyDTO();
                dto.setName("name");
                dto.setValue(mName);
                ContactIQPropertyListItem item = ContactIQPropertyListItem.newValueItem(dto);
                allItems.add(new ContactIQAdapterItem(item,
                        1));
            }
            if (!TextUtils.isEmpty(mEmail)) {
                ContactIQPropertyDTO dto = new ContactIQPropertyDTO();
                dto.setName("email");
                dto.setValue(mEmail);
                ContactIQPropertyListItem item = ContactIQPropertyListItem.newValueItem(dto);
                allItems.add(new ContactIQAdapterItem(item,
                        1));
            }
        }

        // The connections block is appended after both branches above, so it always comes last in
        // the list.
        if (!mClosestConnections.isEmpty()) {
            allItems.add(new ContactIQAdapterItem(
                    ContactIQPropertyListItem.newHeaderItem(
                            getString(R.string.closest_connections_view_more_fragment_title, mName)),
                    0));
            // Example: 5 connections give rows for indexes 0, 1 and 2. Image URLs are then
            // requested for 6 emails (the 5 connections plus the contact), and a view-more footer
            // is added because 5 > 3.
            for (int count = 0; count < Math.min(MAX_CLOSEST_CONNECTIONS_COUNT,
                    mClosestConnections.size()); count++) {
                NormalizedConnectionDTO connection = mClosestConnections.get(count);
                allItems.add(new ContactIQAdapterItem(
                        new ClosestConnectionsItem(connection, "", count),
                        4));
            }

            // URLs are requested for every connection, not just the three shown, because the
            // view-more screen receives the full list and the image map. The contact's own email
            // is also included. init is called again on every rebuild that has connections.
            List<String> emails = new ArrayList<>();
            for (NormalizedConnectionDTO connection : mClosestConnections) {
                emails.add(connection.getMailbox());
            }
            emails.add(mEmail);
            mContactIQImageUrlViewModel.init(emails);
            if (mClosestConnections.size() > MAX_CLOSEST_CONNECTIONS_COUNT) {
                allItems.add(new ContactIQAdapterItem(ContactIQPropertyListItem.newFooterItem(
                        getString(R.string.view_more)),
                        3));
            }
        }

        mAdapter.setItems(allItems);

        // This runs after setItems so that the adapter's header lookup sees the new list.
        checkShouldShowNewClosestConnectionsPill();
    }

    @Override
    public void onViewConnectionClicked(int position) {
        // Negative positions are ignored, so nothing is logged and no sheet is shown.
        if (position < 0) {
            return;
        }

        TrackingClient.logClick("recommended_connection",
                "ContactIQFragment");
        // The first three connections are copied out of the subList view into a new ArrayList
        // before being handed to the bottom sheet.
        ArrayList<NormalizedConnectionDTO> closestConnections = new ArrayList<>(
                mClosestConnections.subList(0, Math.min(mClosestConnections.size(), 3)));

        ClosestConnectionsBottomSheetDialogFragment fragment =
                ClosestConnectionsBottomSheetDialogFragment.newInstance(
                        mEmail, mName, position,
                        closestConnections, mContactIQImageMap);
        fragment.show(getFragmentManager(), "closest_connections_bottom_sheet");
    }

    @Override
    public void onClosestConnectionContactPhotoClicked(int index) {
        // The index is checked against the full connection list before it is used.
        if (index < 0 || index >= mClosestConnections.size()) {
            return;
        }

        TrackingClient.logClick("recommended_connection_profile",
                "ContactIQFragment");
        ContactIQActivity.start(getActivity(), mClosestConnections.get(index).getMailbox(),
                mClosestConnections.get(index).getName());
    }

    @Override
    public void onPropertyClicked(ContactIQPropertyDTO property) {
        if (property == null) {
            return;
        }

        // Property names not listed here do nothing on click. Because this is a switch on a
        // String, a null name would throw.
        switch (property.getName()) {
            case "email":
                RIQComposeActivity.compose(getContext(), null, property.getValue().toString(),
                        false);
                break;
            case "phone":
            case "mobile":
                // The call is recorded in preferences, keyed by the contact's email, before the
                // dialer is attempted.
                RIQDefaultSharedPreferences.getInstance(getContext()).setLastLogCall(mEmail,
                        System.currentTimeMillis(), property.getValue().toString());
                PhoneUtil.attemptToDialPhoneNumber(getActivity(), property.getValue().toString(),
                        null);
                break;
            case "social":
                ContactIQSocialPropertyDTO social =
                        (ContactIQSocialPropertyDTO) property.getValue();
                // A social profile is opened only when it has a non-empty URL.
                if (social.getProfile() != null && !TextUtils.isEmpty(social.getProfile().getUrl()))
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(social.getProfile().getUrl())));
                break;
            case "address":
                LocationUtil.launchLocationForQuery(getActivity(), property.getValue().toString());
                break;
        }
    }

    @Override
    public void onPropertyLongClicked(ContactIQPropertyDTO property) {
        if (property == null) {
            return;
        }

        String propertyValue;
        // For social rows, the copied text is the profile handle when a profile exists, and
        // otherwise the display name. Every other property copies its value's toString().
        switch (property.getName()) {
            case "social":
                ContactIQSocialPropertyDTO social = (ContactIQSocialPropertyDTO)
                        property.getValue();
                if (social.getProfile() == null) {
                    propertyValue = social.getDisplayName();
                } else {
                    propertyValue = social.getProfile().getHandle();
                }
                break;
            default:
                propertyValue = property.getValue().toString();
        }

        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(property.getName(), propertyValue);
        // The copy and the toast only happen when the clipboard service is available.
        if (cm != null) {
            cm.setPrimaryClip(data);
            Toast.makeText(getContext(), getString(R.string.copied_value, propertyValue),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewAllDataSourcesClicked() {
        // mName may already be the server-supplied name set in updateUI.
        ContactIQAllSourcesActivity.start(getActivity(), mName, mEmail);
    }

    @Override
    public void onViewMoreClosestConnectionsClicked() {
        // Passes the full connection list, not only the three shown inline, along with the current
        // image map.
        ClosestConnectionsViewMoreActivity.start(mActivity, mEmail, mName,
                mClosestConnections, mContactIQImageMap);
    }
}
