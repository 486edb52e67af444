/*
 * Screen that lists an email's attachments with checkboxes and turns the checked ones into upload
 * requests. Either factory fills the arguments, and onCreate reads them into parallel name and URI
 * lists. onCreateView shows the names, and the Save item calls uploadCheckedAttachments, shows a
 * toast chosen by the queued count and goes back. The requests use the first data source found by
 * URI and are sent to SalesforceUploadService in one intent.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Attachment;
import com.calvovik.android.R;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * After an email was logged, offers its attachments for upload to the Salesforce records the log
 * created. Every attachment starts checked; Save queues one upload per checked attachment and
 * record with SalesforceUploadService and goes back.
 */
public class SalesforceLogAttachmentFragment extends Fragment {

    /**
     * mNames and mUris are parallel: index i of both is the same attachment. The list rows and the
     * checked positions rely on that pairing.
     */
    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<String> mUris = new ArrayList<>();
    /**
     * Record ids from the arguments. Each checked attachment is uploaded once per id, and null
     * means nothing is uploaded.
     */
    private ArrayList<String> mSalesforceIds;
    private ListView mListView;

    /**
     * For a stored message, only the id is kept, and onCreate loads the attachments from that
     * message's rows.
     */
    public static SalesforceLogAttachmentFragment newInstance(long messageId, ArrayList<String> salesforceIds) {
        Bundle args = new Bundle();
        args.putLong("message_id", messageId);
        args.putStringArrayList("salesforce_ids", salesforceIds);
        SalesforceLogAttachmentFragment fragment = new SalesforceLogAttachmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SalesforceLogAttachmentFragment newInstance(ArrayList<Attachment> attachments, ArrayList<String> salesforceIds) {
        // Only the names and content URIs are needed, and they survive recreation as strings.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> uris = new ArrayList<>();
        for (Attachment attachment : attachments) {
            // Attachments without a content URI are left out of both lists, which keeps the lists
            // aligned.
            if (attachment.contentUri != null) {
                names.add(attachment.getName());
                uris.add(attachment.contentUri.toString());
            }
        }
        Bundle args = new Bundle();
        args.putStringArrayList("names", names);
        args.putStringArrayList("uris", uris);
        args.putStringArrayList("salesforce_ids", salesforceIds);
        SalesforceLogAttachmentFragment fragment = new SalesforceLogAttachmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSalesforceIds = getArguments().getStringArrayList("salesforce_ids");
        // Only the attachment-list factory sets the "uris" key, so its presence tells which
        // factory made the fragment.
        if (getArguments().containsKey("uris")) {
            mNames.addAll(getArguments().getStringArrayList("names"));
            mUris.addAll(getArguments().getStringArrayList("uris"));
        } else {
            // Stored messages: the attachments come from the message's rows.
            for (EmailContent.Attachment attachment : EmailContent.Attachment.restoreAttachmentsWithMessageId(
                    getContext(), getArguments().getLong("message_id"))) {
                // A non-empty cached file URI is preferred over the content URI. An attachment
                // with neither is skipped.
                String uri = !TextUtils.isEmpty(attachment.getCachedFileUri())
                        ? attachment.getCachedFileUri() : attachment.getContentUri();
                if (uri != null) {
                    mNames.add(attachment.mFileName);
                    mUris.add(uri);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_log_attachment, container, false);
        mListView = view.findViewById(R.id.salesforce_log_attachment_list);
        // Multiple choice gives each row its own checked state, which uploadCheckedAttachments
        // reads by position.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_multiple_choice, mNames));
        for (int i = 0; i < mNames.size(); i++) {
            mListView.setItemChecked(i, true);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.salesforce_log_attachments);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so Save is the only action.
        menu.clear();
        inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // The toast depends on the count, but the screen goes back in either case.
            int queued = uploadCheckedAttachments();
            Toast.makeText(getContext(), queued > 0 ? R.string.salesforce_attachments_uploading
                    : R.string.salesforce_attachments_not_uploaded, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues the uploads; returns how many were queued, 0 when nothing is checked, no record was
     * created or no Salesforce data source exists.
     */
    int uploadCheckedAttachments() {
        Context context = getContext();
        DataSource salesforce = null;
        // Looks up data sources by URI, and when several match the first is used.
        // try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(DataSources.CONTENT_URI, null, "uri = ?",
                new String[] {"com.calvovik.data.salesforce"}, null)) {
            List<DataSource> dataSources = DataSources.loadAll(c);
            if (!dataSources.isEmpty()) {
                salesforce = dataSources.get(0);
            }
        }
        if (salesforce == null || mSalesforceIds == null) {
            return 0;
        }
        ArrayList<SalesforceUploadRequest> requests = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mNames.size(); i++) {
            // SparseBooleanArray.get gives false for positions never checked. Requests multiply: 2
            // checked attachments and 3 record ids give 6. Each request carries the data source's
            // host and access token as read at this moment.
            if (checked.get(i)) {
                for (String salesforceId : mSalesforceIds) {
                    requests.add(new SalesforceUploadRequest(salesforce.getHostRecv(), salesforce.getAccessToken(),
                            mUris.get(i), mNames.get(i), salesforceId));
                }
            }
        }
        // The service is started only when at least one request exists, with all requests in one
        // parcelable list extra.
        if (!requests.isEmpty()) {
            SalesforceUploadService.enqueueWork(context,
                    new Intent(context, SalesforceUploadService.class).putParcelableArrayListExtra("requests", requests));
        }
        return requests.size();
    }
}
