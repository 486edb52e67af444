package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.emailcommon.mail.Address;
import com.android.mail.ui.ContactIQLoaderCallbacks;
import com.android.mail.ui.RIQContactLoaderCallbacks;
import com.calvovik.android.R;

import java.util.List;

/**
 * ViewGroup for displaying the People In This Thread list in Conversation View for mobile.
 * It currently displays the following display elements.
 *  <ol>
 *  <li>Avatar image for the each sender;</li>
 *  <li>Name of each sender;</li>
 *  <li>Email address of each sender;</li>
 *  </ol>
 *
 * @see RIQConversationPeopleInThreadRecyclerAdapter
 */
public class RIQConversationPeopleInThreadView extends FrameLayout {

    private RIQConversationPeopleInThreadRecyclerAdapter mAdapter;

    public RIQConversationPeopleInThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML constructor is provided, so this view is meant to be inflated from a
        // layout.
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.conversation_view_people_in_thread, this);
        // setup recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.people_in_thread_recycler_view);
        // The adapter is created once per view. Later bind and set calls only update its data and
        // sources.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new RIQConversationPeopleInThreadRecyclerAdapter(getContext());
        recyclerView.setAdapter(mAdapter);
    }

    /** Setup this view. */
    public void bind(List<Address> addresses,
            RIQConversationPeopleInThreadRecyclerAdapter.Listener listener,
            ContactIQLoaderCallbacks contactIQLoaderCallbacks,
            RIQContactLoaderCallbacks contactLoaderCallbacks) {
        // Each setter triggers its own notifyDataSetChanged, so one bind causes four rebind
        // passes. Rows bound during the early passes may see stale or null callbacks until the
        // later passes run.
        mAdapter.setAddressList(addresses);
        mAdapter.setListener(listener);
        mAdapter.setContactIQImageSource(contactIQLoaderCallbacks);
        mAdapter.setContactLoaderSource(contactLoaderCallbacks);
    }

    public void setContactIQLoaderCallbacks(ContactIQLoaderCallbacks loaderCallbacks) {
        mAdapter.setContactIQImageSource(loaderCallbacks);
    }

    public void setContactLoaderCallbacks(RIQContactLoaderCallbacks loaderCallbacks) {
        mAdapter.setContactLoaderSource(loaderCallbacks);
    }
}
