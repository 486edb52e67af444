/*
 * Works in the background through the picked contact ids. For each one it reads the contact's data
 * rows into a PersonDTO, stamps the organization address book id and hands each full batch of 50
 * to the sync adapter, then sends the remainder at the end. The first failed batch ends the run
 * with false, so later contacts are not sent. The static flag is raised before the work and
 * lowered on both the normal and the cancelled end.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.dto.client.PersonDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the chosen phone contacts (ids of ContactsContract.Contacts) to the organization address
 * book, in batches so that a cancel takes effect between two of them. Each contact goes up with
 * its name, emails and phone numbers. Passing true to execute shows a toast with the outcome.
 * Only one upload runs at a time; isRunning tells whether one is going on.
 */
public class UploadContactsAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

    private static final int BATCH_SIZE = 50;

    /**
     * Written in the task's main-thread callbacks and readable from any thread through isRunning,
     * hence volatile.
     */
    private static volatile boolean sRunning;

    private final Context mContext;
    private final List<String> mContactIds;
    private boolean mShowResult;

    public UploadContactsAsyncTask(Context context, List<String> contactIds) {
        // The application context keeps the task from holding an activity while it runs, and it
        // still serves for the toast.
        mContext = context.getApplicationContext();
        // The list is copied, so later changes to the caller's list do not affect the upload.
        mContactIds = new ArrayList<>(contactIds);
    }

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    protected void onPreExecute() {
        sRunning = true;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // No argument, false or null all mean no toast; only true shows one.
        mShowResult = params.length > 0 && Boolean.TRUE.equals(params[0]);
        String authToken = RIQAccount.getAuthToken(mContext);
        String addressBookId = RIQDefaultSharedPreferences.getInstance(mContext)
                .getOrganizationAddressBookId();
        List<PersonDTO> batch = new ArrayList<>(BATCH_SIZE);
        for (String contactId : mContactIds) {
            if (isCancelled()) {
                return false;
            }
            PersonDTO person = readContact(contactId);
            // Contacts with no data rows are skipped and do not count toward a batch.
            if (person == null) {
                continue;
            }
            person.setAddressBookId(addressBookId);
            batch.add(person);
            // Example: 120 ids with data send a batch of 50, then another 50, and the last 20 go
            // in the final return.
            if (batch.size() == BATCH_SIZE) {
                if (!SyncAdapter.syncAndroidContactsToRIQ(authToken, mContext, batch)) {
                    return false;
                }
                batch = new ArrayList<>(BATCH_SIZE);
            }
        }
        // An empty remainder counts as success without another request, which also covers an empty
        // id list.
        return batch.isEmpty() || SyncAdapter.syncAndroidContactsToRIQ(authToken, mContext, batch);
    }

    /**
     * Returns null for a contact that has no data rows left.
     */
    private PersonDTO readContact(String contactId) {
        // Rows of other kinds, such as addresses, are read but ignored below, and every name,
        // email or phone row calls addProperty once.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        PersonDTO person = null;
        try {
            while (cursor.moveToNext()) {
                // The person is created on the first row, so a contact with rows but no name,
                // email or phone still yields an empty person, which is uploaded.
                if (person == null) {
                    person = new PersonDTO();
                }
                String mimeType = cursor.getString(0);
                String value = cursor.getString(1);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    person.addProperty("name", value);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    person.addProperty("email", value);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    person.addProperty("phone", value);
                }
            }
        } finally {
            cursor.close();
        }
        return person;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        sRunning = false;
        if (mShowResult) {
            Toast.makeText(mContext, success ? R.string.upload_contacts_success
                    : R.string.upload_contacts_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // On cancel only the flag is reset, and no toast is shown even when one was requested.
        sRunning = false;
    }
}
