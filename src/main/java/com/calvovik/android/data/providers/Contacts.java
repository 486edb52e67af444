/*
 * Bridges PersonDTO and the contacts table of the contact provider. Rows are read by id list, as
 * the whole table, or from a caller's cursor; name, phone and email become DTO properties and the
 * image columns become URL fields. dtoToContentValues goes the other way and prefixes non-empty
 * image URLs with "/". Helpers also build a per-contact URI and a broadcast IntentFilter for
 * CONTENT_URI.
 */
package com.calvovik.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.dto.client.PersonDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Contacts implements BaseColumns {
    private static final String TAG = "Contacts";

    public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/contacts");

    /**
     * a Uri used for fetching contacts from EntityList records
     */
    public static final Uri CONTENT_URI_PSEUDO_ENTITY_LIST_MEMBER_CONTACTS =
            Uri.parse("content://com.calvovik.android.contactprovider/entity_list_member_contacts");

    /**
     * @return map of RIQ ID's to PersonDTOs
     */
    public static Map<String, PersonDTO> getMapFromIds(Collection<String> ids, Context context) {
        // Ids with no matching row are simply absent from the map; if two people share an id, the
        // later one replaces the earlier.
        List<PersonDTO> people = getFromIds(ids, context);
        Map<String, PersonDTO> results = new HashMap<String, PersonDTO>();

        if (people != null) {
            for (PersonDTO person : people) {
                results.put(person.getId(), person);
            }
        }

        return results;
    }

    /**
     * Returns people in name order, with an empty list when nothing matches or the cursor is null;
     * the cursor is closed in the finally block.
     */
    public static List<PersonDTO> getFromIds(Collection<String> ids, Context context) {
        List<PersonDTO> results = new ArrayList<PersonDTO>();
        Cursor cur = null;

        try {
            String[] query = ids.toArray(new String[ids.size()]);

            // Builds one placeholder per id, so three ids give "riqid IN (?,?,?)", and the ids
            // themselves are passed as bound arguments.
            String qString = "";
            for (int i = 0; i < query.length; i++) {
                if (i != 0) {
                    qString += ",";
                }
                qString += "?";
            }
            // A null projection returns all columns, and the rows are sorted by name ascending.
            cur = context.getContentResolver().query(
                    CONTENT_URI,
                    null,
                    "riqid IN (" + qString + ")",
                    query,
                    "name ASC"
            );

            if ((cur != null) && cur.moveToFirst()) {
                // Column indexes are looked up once before the loop and reused for every row.
                int idx = cur.getColumnIndex("riqid");
                int idx_addrBookId = cur.getColumnIndex("riq_addrid");
                int idx1 = cur.getColumnIndex("name");
                int idx2 = cur.getColumnIndex("phone");
                int idx_email = cur.getColumnIndex("email");
                int idx_img_small = cur.getColumnIndex("img_small");
                int idx_img_med = cur.getColumnIndex("img_med");
                int idx_img_lg = cur.getColumnIndex("img_large");

                do {
                    PersonDTO person = new PersonDTO();
                    person.setId(cur.getString(idx));
                    person.setAddressBookId(cur.getString(idx_addrBookId));

                    person.addProperty("name", cur.getString(idx1));
                    person.addProperty("phone", cur.getString(idx2));
                    person.addProperty("email", cur.getString(idx_email));

                    person.setImgSmallUrl(cur.getString(idx_img_small));
                    person.setImgMedUrl(cur.getString(idx_img_med));
                    person.setImgLgUrl(cur.getString(idx_img_lg));

                    results.add(person);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return results;
    }

    /**
     * The id is appended as is, with no Uri encoding, so "abc" gives the contacts URI followed by
     * "/abc".
     */
    public static Uri contentUriWithAppendedId(String appendedId) {
        return Uri.parse(CONTENT_URI + "/" + appendedId);
    }

    /**
     * @return all contacts directly from the ContactProvider
     */
    public static Set<PersonDTO> loadAll(Context context) {
        // A HashSet does not keep the name ASC order of the query, and any collapsing of
        // duplicates depends on PersonDTO equality.
        Set<PersonDTO> results = new HashSet<PersonDTO>();

        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(CONTENT_URI, null, null, null, "name ASC");

            if ((cur != null) && cur.moveToFirst()) {
                int idx = cur.getColumnIndex("riqid");
                int idx_addrBookId = cur.getColumnIndex("riq_addrid");
                int idx1 = cur.getColumnIndex("name");
                int idx2 = cur.getColumnIndex("phone");
                int idx_email = cur.getColumnIndex("email");
                int idx_imgSmall = cur.getColumnIndex("img_small");
                int idx_imgMed = cur.getColumnIndex("img_med");
                int idx_imgLarge = cur.getColumnIndex("img_large");

                do {
                    PersonDTO person = new PersonDTO();
                    person.setId(cur.getString(idx));
                    person.setAddressBookId(cur.getString(idx_addrBookId));

                    person.addProperty("name", cur.getString(idx1));
                    person.addProperty("phone", cur.getString(idx2));
                    person.addProperty("email", cur.getString(idx_email));
                    person.setImgSmallUrl(cur.getString(idx_imgSmall));
                    person.setImgMedUrl(cur.getString(idx_imgMed));
                    person.setImgLgUrl(cur.getString(idx_imgLarge));

                    results.add(person);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return results;
    }

    /**
     * @return contacts read from the given cursor
     */
    public static List<PersonDTO> loadAll(Cursor cursor) {
        List<PersonDTO> results = new ArrayList<PersonDTO>();

        if ((cursor != null) && cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex("riqid");
            int idx1 = cursor.getColumnIndex("name");
            int idx2 = cursor.getColumnIndex("email");
            int idx3 = cursor.getColumnIndex("phone");
            int idx4 = cursor.getColumnIndex("img_small");
            int idx5 = cursor.getColumnIndex("img_med");
            int idx6 = cursor.getColumnIndex("img_large");

            do {
                PersonDTO person = new PersonDTO();
                person.setId(cursor.getString(idx));

                person.addProperty("name", cursor.getString(idx1));
                person.addProperty("email", cursor.getString(idx2));
                person.addProperty("phone", cursor.getString(idx3));

                person.setImgSmallUrl(cursor.getString(idx4));
                person.setImgMedUrl(cursor.getString(idx5));
                person.setImgLgUrl(cursor.getString(idx6));

                results.add(person);
            } while (cursor.moveToNext());
        }

        return results;
    }

    /**
     * use as part of IntentFilter when registering a BroadcastReceiver to get notified
     * when records in {@link Contacts#CONTENT_URI} are updated.  The IntentFilter
     * helps ensure that Broadcasts are sent only if they're intended for you
     *
     * @return an IntentFilter that does a matchData on Intents targeted for {@link Contacts#CONTENT_URI}
     */
    public static IntentFilter getBroadcastIntentFilter() {
        // A matching Intent needs the requestservice action, the contacts scheme, host and exact
        // path, and the Contacts MIME type.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvovik.android.requestservice");
        filter.addDataScheme(CONTENT_URI.getScheme());
        filter.addDataAuthority(CONTENT_URI.getHost(), null);
        filter.addDataPath(CONTENT_URI.getPath(), PatternMatcher.PATTERN_LITERAL);

        // When the MIME type is rejected, the error is logged and the filter is returned without a
        // type.
        try {
            filter.addDataType("vnd.android.cursor.dir/vnd.calvovik.Contacts");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Error preparing Intent filter", e);
        }

        return filter;
    }

    public static ContentValues dtoToContentValues(PersonDTO person) {
        // The initial capacity of 8 matches the eight keys put below.
        ContentValues contact = new ContentValues(8);
        contact.put("riqid", person.getId());
        contact.put("riq_addrid", person.getAddressBookId());
        contact.put("name", person.getName());
        contact.put("phone", person.getPhone());
        contact.put("email", person.getEmail());

        // Empty or null image URLs are stored as null, and others get a leading slash, so
        // "img/p.png" becomes "/img/p.png". The read methods return the stored value unchanged, so
        // the slash survives a round trip.
        contact.put("img_small", TextUtils.isEmpty(person.getImgSmallUrl()) ? null : "/" + person.getImgSmallUrl());
        contact.put("img_med", TextUtils.isEmpty(person.getImgMedUrl()) ? null : "/" + person.getImgMedUrl());
        contact.put("img_large", TextUtils.isEmpty(person.getImgLgUrl()) ? null : "/" + person.getImgLgUrl());

        return contact;
    }
}
