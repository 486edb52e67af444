/*
 * Lists the closest connections handed to it through its arguments and responds to taps on the
 * rows. newInstance stores the email, name, list and image map in an argument bundle, and onCreate
 * copies them back into fields. onCreateView binds the list and map to a
 * ClosestConnectionsRecyclerViewAdapter, with this fragment as the item listener. onResume titles
 * the host activity with the contact's name. A row tap opens a bottom sheet at that position with
 * the whole list, and a photo tap starts ContactIQActivity for that connection.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.contactiq.adapter.ClosestConnectionsItemListener;
import com.calvovik.android.data.model.NormalizedConnectionDTO;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClosestConnectionsViewMoreFragment extends Fragment
                implements ClosestConnectionsItemListener {


    /**
     * These keys are shared with the activity's start and onCreate, so the same names carry the
     * data through both the intent and the fragment arguments.
     */
    public static final String EXTRA_CONTACT_IQ_EMAIL = "contact_iq_email";
    public static final String EXTRA_CONTACT_IQ_NAME = "contact_iq_name";
    public static final String EXTRA_CONTACT_IQ_IMAGE_URLS = "contact_iq_image_urls";
    public static final String EXTRA_CLOSEST_CONNECTIONS_LIST = "closest_connections_list";

    private String mEmail;
    private String mName;
    /**
     * These defaults apply only when no arguments are set; onCreate replaces them otherwise.
     */
    private ArrayList<NormalizedConnectionDTO> mClosestConnectionsList = new ArrayList<>();
    private Map<String, String> mContactIQImageUrls = new HashMap<>();

    public static ClosestConnectionsViewMoreFragment newInstance(
            String contactIQEmail,
            String contactIQName,
            ArrayList<NormalizedConnectionDTO> closestConnectionsList,
            Map<String, String> contactIQImageUrls) {

        ClosestConnectionsViewMoreFragment fragment = new ClosestConnectionsViewMoreFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString(EXTRA_CONTACT_IQ_EMAIL, contactIQEmail);
        bundle.putString(EXTRA_CONTACT_IQ_NAME, contactIQName);
        bundle.putParcelableArrayList(EXTRA_CLOSEST_CONNECTIONS_LIST, closestConnectionsList);
        // The map must be serializable for this cast to succeed, just as in the activity's start.
        bundle.putSerializable(EXTRA_CONTACT_IQ_IMAGE_URLS, (Serializable) contactIQImageUrls);
        // Data goes in the arguments bundle rather than a constructor, because the framework keeps
        // arguments when it recreates a fragment.
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            mEmail = bundle.getString(EXTRA_CONTACT_IQ_EMAIL);
            mName = bundle.getString(EXTRA_CONTACT_IQ_NAME);
            mClosestConnectionsList = bundle.getParcelableArrayList(EXTRA_CLOSEST_CONNECTIONS_LIST);
            // This unchecked cast relies on newInstance having stored a Map<String, String> under
            // this key.
            mContactIQImageUrls = (Map<String, String>) bundle.getSerializable(EXTRA_CONTACT_IQ_IMAGE_URLS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_closest_connections_view_more, container, false);

        RecyclerView recyclerView =
                view.findViewById(R.id.closest_connections_view_more_recycler_view);

        final WorkaroundLinearLayoutManager closestConnectionsLayoutManager = new WorkaroundLinearLayoutManager(getContext());
        // Passing this as the ClosestConnectionsItemListener routes row and photo taps back to
        // onViewConnectionClicked and onClosestConnectionContactPhotoClicked.
        ClosestConnectionsRecyclerViewAdapter closestConnectionsViewMoreAdapter =
                new ClosestConnectionsRecyclerViewAdapter(getContext(), this);
        recyclerView.setLayoutManager(closestConnectionsLayoutManager);
        recyclerView.setAdapter(closestConnectionsViewMoreAdapter);
        // The list and the image map are handed over after the adapter is attached, so every row
        // shares the same data the tap handlers below index into.
        closestConnectionsViewMoreAdapter.setClosestConnectionsList(mClosestConnectionsList);
        closestConnectionsViewMoreAdapter.setContactIQImageMap(mContactIQImageUrls);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title comes back when the fragment returns to the
        // foreground; mName fills the string resource's format argument and passes through the
        // activity's setTitle override.
        getActivity().setTitle(getString(R.string.closest_connections_view_more_fragment_title, mName));
    }

    @Override
    public void onViewConnectionClicked(int position) {

        // Negative positions are ignored; the bottom sheet gets the full list plus the index to
        // start from.
        if (position >= 0) {
            final ClosestConnectionsBottomSheetDialogFragment closestConnectionsBottomSheetDialogFragment =
                    ClosestConnectionsBottomSheetDialogFragment.newInstance(mEmail,
                            mName, position, mClosestConnectionsList, mContactIQImageUrls);

            // The tag "closest_connections" identifies the dialog in the fragment manager.
            closestConnectionsBottomSheetDialogFragment.show(getFragmentManager(), "closest_connections");
        }
    }

    @Override
    public void onClosestConnectionContactPhotoClicked(int position) {

        // Both bounds are checked before indexing; with 3 connections, for example, position 3
        // does nothing.
        if (position >= 0 && position < mClosestConnectionsList.size()) {
            // Opens the contact screen using the mailbox and display name of the tapped
            // connection.
            ContactIQActivity.start(
                    getActivity(),
                    mClosestConnectionsList.get(position).getMailbox(),
                    mClosestConnectionsList.get(position).getName());
        }
    }
}
