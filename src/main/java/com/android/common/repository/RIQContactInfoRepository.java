/*
 * Looks up display name, photo URL and lookup URI for a set of email addresses and returns them
 * keyed by address, either on the caller's thread or posted to LiveData from the disk IO executor.
 * Addresses are processed in batches. Each batch first reads the app's own pseudo-name provider,
 * which removes every address it resolves from a shared working list. Only the addresses still in
 * that list are then sent to RequestService for a remote lookup, unless offline, and queried in
 * the device contacts.
 */
package com.android.common.repository;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.bitmap.util.Trace;
import com.android.mail.RIQContactInfo;
import com.google.common.collect.ImmutableMap;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.sync.RequestService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RIQContactInfoRepository {
    /**
     * Rows are read by position, so this order must match the indexes used in loadContactPhotos: 1
     * is the email address, 2 the contact id, 3 the thumbnail URI and 4 the display name.
     */
    private static final String[] DATA_COLS = {"_id", ContactsContract.Data.DATA1,
        ContactsContract.Data.CONTACT_ID /* is not the same _id */,
        ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
        ContactsContract.Contacts.DISPLAY_NAME};

    public static RIQContactInfoRepository newInstance() {
        return new RIQContactInfoRepository();
    }

    public ImmutableMap<String, RIQContactInfo> fetchContactInfoSynchronous(final ContentResolver resolver, Set<String> emails,
                                                                            final Context context, boolean offlineMode) {
        final Map<String, RIQContactInfo> contactPhotos = new HashMap<>();
        // An empty set returns an empty map without touching any provider. The asynchronous path
        // has no such check and relies on the batch loop handling zero addresses.
        if(emails.isEmpty()) {
            return ImmutableMap.copyOf(contactPhotos);
        }
        return ImmutableMap.copyOf(loadBatchedContactPhotos(resolver, emails, context, offlineMode));
    }

    public LiveData<Resource<ImmutableMap<String, RIQContactInfo>>> fetchContactInfoAsynchronous(final ContentResolver resolver, final Set<String> emails,
                                                                                                 final Context context, final boolean offlineMode) {
        final MutableLiveData<Resource<ImmutableMap<String, RIQContactInfo>>> liveData = new MutableLiveData<>();
        final Map<String, RIQContactInfo> contactPhotos = new HashMap<>();

        // The lookup runs on the disk IO thread, so postValue is used, and the LiveData holds no
        // value until it finishes.
        AppExecutors.getInstance()
            .executeOnDiskIO(() -> {
                Map<String,RIQContactInfo> newContactPhotos = loadBatchedContactPhotos(resolver, emails, context, offlineMode);
                liveData.postValue(Resource.success(ImmutableMap.copyOf(newContactPhotos)));
            });

        return liveData;
    }

    private static Map<String, RIQContactInfo> loadBatchedContactPhotos(final ContentResolver resolver,
                                                                    Set<String> emails, Context context, boolean offlineMode) {
        List<String> emailList = new ArrayList<>(emails);
        Map<String, RIQContactInfo> contactPhotos = new HashMap<>();

        // Example: 160 addresses give 160 / 75 + 1 = 3 batches covering 0–75, 75–150 and 150–160.
        // With exactly 150 addresses, the third batch is the empty range 150–150.
        // loadContactPhotos returns at once for that batch.
        int batchSize = 75;
        int emailSize = emails.size();
        int batchCount = (emailSize / batchSize) + 1;
        for(int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, emailSize);
            // A null address is dropped before it can reach the query arguments, and the
            // LinkedHashSet keeps the input order.
            Set<String> subsetEmails = new LinkedHashSet<>(emailList.subList(start, end));
            subsetEmails.remove(null);

            contactPhotos.putAll(loadContactPhotos(resolver, subsetEmails, context, offlineMode));
        }
        return contactPhotos;
    }

    private static Map<String, RIQContactInfo> loadContactPhotos(final ContentResolver resolver,
                                                             Set<String> emails, Context context, boolean offlineMode) {

        Map<String, RIQContactInfo> contactPhotos = new HashMap<>();
        // The application context is used for both the service intent and the permission check, so
        // an Activity context is not held.
        context = context.getApplicationContext();
        Trace.beginSection("load contact photos util");

        // This list is mutated by loadRIQContactInfoFromDB. After that call it holds only the
        // addresses the app's provider could not resolve.
        ArrayList<String> emailList = new ArrayList<>(emails);

        Cursor cursor = null;
        try {
            Trace.beginSection("get calvovik photo url");
            loadRIQContactInfoFromDB(resolver, emailList, contactPhotos);

            // Only unresolved addresses are requested from RequestService. If everything was found
            // locally, or in offline mode, no work is enqueued.
            if ( !offlineMode && !emailList.isEmpty()) {
                Intent intent = new Intent(context.getApplicationContext(), RequestService.class);
                intent.putExtra("content", 1);
                intent.putExtra("content_uri", ContactProperties.CONTENT_URI_PSEUDO_NAME_WITH_CONTACT);
                intent.putStringArrayListExtra("riq_id_list", emailList);
                RequestService.enqueueWork(context, intent);
            }
            Trace.endSection();

            if (emailList.isEmpty()) {
                return contactPhotos;
            }

            Trace.beginSection("query 1");
            // Without READ_CONTACTS, the cursor stays null and the method returns only the
            // provider results. Unresolved addresses then get no empty placeholder entry.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
                final StringBuilder WHERE_EMAIL_IN = new StringBuilder();
                WHERE_EMAIL_IN.append(ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'")
                    .append(" AND ")
                    .append(ContactsContract.Data.DATA1)
                    .append(" IN (");
                appendQuestionMarks(WHERE_EMAIL_IN, emailList);
                WHERE_EMAIL_IN.append(')');
                // The selection restricts rows to email data whose DATA1 is one of the addresses,
                // with one bound argument per address. This avoids quoting user strings into SQL.
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI, DATA_COLS,
                    WHERE_EMAIL_IN.toString(), toStringArray(emailList),
                    contactInfoSortOrder());
            }
            Trace.endSection();
            if (cursor == null) {
                Trace.endSection();
                return contactPhotos;
            }

            Trace.beginSection("get photo id");
            int position = -1;
            // position starts at -1, so the pre-increment visits rows 0, 1, 2 and so on until
            // moveToPosition fails past the last row.
            while (cursor.moveToPosition(++position)) {
                String name = cursor.getString(4);
                final String email = cursor.getString(1);
                final long contactId = cursor.getLong(2);
                Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                // Only rows with a thumbnail become entries. Because put overwrites, with the sort
                // order the last qualifying row for an address wins, which favours
                // default-directory contacts and then the highest data _id.
                if (!cursor.isNull(3)) {
                    String riqPhotoUrl = cursor.getString(3);
                    contactPhotos.put(email, new RIQContactInfo(lookupUri, null, name, riqPhotoUrl));
                }
            }
            cursor.close();
            Trace.endSection();
            // Emails without a match get an empty entry so they are not looked up again
            for (String email : emailList) {
                if (!contactPhotos.containsKey(email)) {
                    contactPhotos.put(email, new RIQContactInfo((Uri) null));
                }
            }

            Trace.endSection();
            return contactPhotos;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rows come from the app's pseudo-name provider, matched on its value column. Each row with a
     * non-empty riqid is stored under the row's email column and that address is removed from
     * emails. Rows without a riqid are skipped, so their addresses stay for the later lookups.
     */
    private static void loadRIQContactInfoFromDB(final ContentResolver resolver, List<String> emails,
                                                 Map<String, RIQContactInfo> contactPhotos) {
        if(emails == null || emails.isEmpty()) {
            return;
        }

        Cursor nameCursor = null;
        Uri lookupUri;
        String RIQId;
        String thumbPhotoUri;
        String originalPhotoUri;
        String email;
        String name;
        int nameIndx;
        final Uri uri;
        try {
            uri = ContactProperties.CONTENT_URI_PSEUDO_NAME_WITH_CONTACT;
            nameCursor = resolver.query(uri, null,
                "value IN (" + RIQContentProvider.makePlaceholders(emails.size()) + ")",
                emails.toArray(new String[emails.size()]), null);


            // No cursor or no rows leaves both the map and the list unchanged.
            if (nameCursor == null || !nameCursor.moveToFirst()) {
                return;
            }
            nameIndx = nameCursor.getColumnIndex("name");
            do {
                RIQId = nameCursor.getString(nameCursor.getColumnIndex("riqid"));
                if (!TextUtils.isEmpty(RIQId)) {
                    lookupUri = Contacts.contentUriWithAppendedId(RIQId);
                    email = nameCursor.getString(nameCursor.getColumnIndex("email"));
                    thumbPhotoUri = nameCursor.getString(nameCursor.getColumnIndex("img_small"));
                    originalPhotoUri = thumbPhotoUri;
                    // originalPhotoUri still equals img_small here. The photo falls back from
                    // img_small to img_med to img_large. For example, an empty img_small and a set
                    // img_med gives img_med, and img_large is read only if both are empty.
                    if (TextUtils.isEmpty(originalPhotoUri)) {
                        thumbPhotoUri = nameCursor.getString(nameCursor.getColumnIndex("img_med"));
                    }
                    if (TextUtils.isEmpty(thumbPhotoUri)) {
                        thumbPhotoUri = nameCursor.getString(nameCursor.getColumnIndex("img_large"));
                    }
                    name = nameCursor.getString(nameIndx);

                    contactPhotos.put(email, new RIQContactInfo(lookupUri, RIQId, name, thumbPhotoUri));
                    // Removing from the caller's list is how loadContactPhotos learns which
                    // addresses still need the contacts query and the remote request.
                    emails.remove(email);
                }
            } while (nameCursor.moveToNext());
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
    }

    /**
     * Rows outside the default directory sort first and rows inside it last, each ordered by data
     * _id.
     */
    private static String contactInfoSortOrder() {
        return ContactsContract.Contacts.IN_DEFAULT_DIRECTORY + " ASC, " + ContactsContract.Data._ID;
    }

    private static String[] toStringArray(Collection<String> in) {
        return in.toArray(new String[in.size()]);
    }

    /**
     * Writes one placeholder per element, comma separated, so three addresses give "?,?,?". An
     * empty input writes nothing.
     */
    private static void appendQuestionMarks(StringBuilder out, Iterable<?> in) {
        boolean first = true;
        for (Object ignored : in) {
            if (first) {
                first = false;
            } else {
                out.append(',');
            }
            out.append('?');
        }
    }
}
