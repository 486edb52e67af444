/*
 * Runs as a background job: it reads up to 1000 stored messages, parses their address fields, and
 * inserts every address as a recipient. Each row's to, from, cc and bcc strings are parsed into
 * Address objects and collected into one list. The whole list goes to Recipients.insertRecipients
 * in a single call. Afterwards, even if the query throws, the job disables
 * InitialContactLoaderReceiver, so that receiver stops starting this job.
 */
package com.android.mail;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.providers.Recipients;
import com.calvovik.android.data.util.JobIdConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsLoaderOfExistingEmailsService extends JobIntentService {
    /**
     * These four fields are overwritten for every row and serve only as scratch values inside the
     * loop.
     */
    private String mFrom;
    private String mTo;
    private String mCc;
    private String mBcc;

    @Override
    protected void onHandleWork(Intent intent) {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        if (contentResolver == null) {
            return;
        }

        final List<Address> processed = new ArrayList<>();

        // The row count is requested through a limit query parameter rather than a selection
        // clause.
        Uri uri = EmailContent.Message.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "1000").build();
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns 13-16 hold the from, to, cc and bcc lists
                    mFrom = cursor.getString(13);
                    mTo = cursor.getString(14);
                    mCc = cursor.getString(15);
                    mBcc = cursor.getString(16);
                    // Addresses are not de-duplicated, so a sender seen in many messages is added
                    // once per occurrence.
                    processed.addAll(stringToAddressList(mTo, mFrom, mCc, mBcc));
                }
            }
            addAddressListToContactsDB(getApplicationContext(), processed);
        } finally {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            if (packageManager != null) {
                ComponentName componentName = new ComponentName(getApplicationContext(), InitialContactLoaderReceiver.class);
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     *  Takes the to, from, cc, bcc strings and turns them into a {@code List<Address>}
     */
    public List<Address> stringToAddressList(String to, String from, String cc, String bcc) {
        List<Address> addressList = new ArrayList<>();
        // Null fields are skipped. Each non-null string may parse into several addresses, and all
        // of them are appended in the order to, from, cc, bcc.
        if (to != null) {
            addressList.addAll(Arrays.asList(Address.parse(to)));
        }
        if (from != null) {
            addressList.addAll(Arrays.asList(Address.parse(from)));
        }
        if (cc != null) {
            addressList.addAll(Arrays.asList(Address.parse(cc)));
        }
        if (bcc != null) {
            addressList.addAll(Arrays.asList(Address.parse(bcc)));
        }
        return addressList;
    }

    private void addAddressListToContactsDB(Context context, List<Address> addressList) {
        ArrayList<Recipient> recipients = new ArrayList<>();
        for (Address address : addressList) {
            // Each recipient copies the address's personal name, which may be absent, and its
            // email.
            Recipient recipient = new Recipient();
            recipient.setName(address.getPersonal());
            recipient.setEmail(address.getAddress());
            recipients.add(recipient);
        }
        Recipients.insertRecipients(context, recipients);
    }

    /**
     * A fixed job id from JobIdConstants is used, so every call is queued under that id for this
     * service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ContactsLoaderOfExistingEmailsService.class, JobIdConstants.CONTACT_UPDATE_SERVICE_JOB_ID, intent);
    }

}
