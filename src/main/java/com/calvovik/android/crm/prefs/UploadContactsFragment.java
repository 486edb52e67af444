/*
 * Shows every phone contact in a multiple-choice list fed by a cursor loader. The loader starts
 * only once READ_CONTACTS is granted, either already or through the permission request. The button
 * turns the checked positions into contact _ID strings and passes them to the host, which must
 * implement the listener. Without the permission the list stays empty, so nothing can be checked
 * and the button does nothing.
 */
package com.calvovik.android.crm.prefs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts to pick the ones to upload; the upload itself is started by the host
 * activity, which gets the ids of the picked contacts.
 */
public class UploadContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface UploadContactsFragmentListener {
        void onUploadBegin(List<String> contacts);
    }

    public static UploadContactsFragment newInstance() {
        return new UploadContactsFragment();
    }

    private UploadContactsFragmentListener mListener;
    private ListView mListView;
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UploadContactsFragmentListener) {
            mListener = (UploadContactsFragmentListener) context;
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("UploadContactsFragment");
        getActivity().setTitle(R.string.upload_contacts_title);

        View v = inflater.inflate(R.layout.fragment_upload_contacts, container, false);
        mListView = (ListView) v.findViewById(R.id.upload_contacts_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter starts with no cursor and onLoadFinished supplies one, so the list is empty
        // until the loader delivers.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, null,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                new int[]{android.R.id.text1}, 0);
        mListView.setAdapter(mAdapter);
        v.findViewById(R.id.upload_contacts_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingClient.logClick("upload_contacts_button", "UploadContactsFragment");
                List<String> contacts = new ArrayList<>();
                // Only positions whose value is true are taken from this array.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        // getItemId returns the row's _ID, which the projection includes. Example:
                        // checked positions 0 and 2 with ids 14 and 9 give ["14", "9"], in
                        // ascending position order.
                        contacts.add(String.valueOf(mAdapter.getItemId(checked.keyAt(i))));
                    }
                }
                // With nothing checked the host is not called, so it never receives an empty list.
                if (!contacts.isEmpty()) {
                    mListener.onUploadBegin(contacts);
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts only with the permission, since querying the contacts provider without
        // it fails.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } else {
            // The request is made on the fragment, so the answer arrives in this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked here. A denied request leaves the loader unstarted and
        // the list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _ID must be in the projection because the cursor adapter needs an _id column. Rows are
        // sorted by display name.
        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the reference before the loader closes the cursor keeps the list from reading a
        // closed one.
        mAdapter.swapCursor(null);
    }
}
