/*
 * Serves the phone's contacts from PhoneContacts, an in-memory provider registered under the
 * contacts authority, and signs a user in to a local backend whose first organization is made
 * current. The test opens the settings upload screen, waits for the contact list to load, checks
 * one contact, and uploads it. It then reads the backend's records to confirm that only that
 * contact arrived, in the organization's address book. Setup order matters: the permission grant,
 * the provider and its rows must all be in place before the activity starts reading contacts.
 */
package com.calvovik.android.crm.prefs;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.dto.client.OrganizationDTO;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J36: phone contacts picked on the settings' upload screen reach the organization's address book. */
@RunWith(RobolectricTestRunner.class)
public class UploadContactsTest {

    /** The phone's contacts as the upload reads them: contacts (_id, display_name) and their data rows. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * An in-memory database that lives as long as this provider instance, so rows inserted by
         * the test are still there when the upload screen queries.
         */
        private final SQLiteDatabase mDb = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The table names match the last path segment of Contacts.CONTENT_URI and
            // Data.CONTENT_URI, and the columns match the ContactsContract column names the test
            // writes.
            mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            mDb.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The authority is ignored and the table is taken from the last path segment;
            // selection, arguments and order pass through unchanged, with no grouping.
            return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended; if SQLite reports -1 for a failed
            // insert, that -1 is appended as is.
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            // getType, delete and update do nothing, because the upload only queries and the test
            // only inserts.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Started inside the test and stopped in tearDown.
     */
    private BackendStandIn mBackend;

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * Each contact gets a contacts row plus two data rows: a structured-name row holding the
     * display name, and one row of the given mime type with its value.
     */
    private static void addPhoneContact(long id, String name, String mimeType, String value) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        String[][] rows = {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name}, {mimeType, value}};
        for (String[] row : rows) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.CONTACT_ID, id);
            data.put(ContactsContract.Data.MIMETYPE, row[0]);
            data.put(ContactsContract.Data.DATA1, row[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
    }

    @Test
    public void thePickedContactIsUploadedToTheOrganizationsAddressBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(app);
        // The token is stored so the upload runs as this user, and the first organization becomes
        // current; its address book id is what the upload must use.
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(app, "ann@example.test", "secret").getToken());
        OrganizationDTO org = NetworkUtil.getOrganizations(RIQAccount.getAuthToken(app), app).get(0);
        RIQDefaultSharedPreferences.getInstance(app).updateOrganization(org);
        // The permission is granted before the screen opens, so the screen can read contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under ContactsContract.AUTHORITY sends every resolver call for
        // contacts URIs to PhoneContacts; this must happen before addPhoneContact inserts
        // anything.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        addPhoneContact(7, "Bob Stone", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0100");
        addPhoneContact(9, "Eve Park", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "eve@example.test");

        RIQPreferenceActivity activity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RIQPreferenceFragment settings = (RIQPreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment);
        Preference upload = settings.findPreference("pref_upload_contacts");
        // The upload screen is opened by calling the preference's click listener directly.
        upload.getOnPreferenceClickListener().onPreferenceClick(upload);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.upload_contacts_list);
        // The list is filled asynchronously, so the test polls until both contacts are shown.
        waitFor(() -> list.getCount() == 2);
        list.setItemChecked(1, true); // Eve Park, sorted by name
        activity.findViewById(R.id.upload_contacts_button).performClick();

        String uploaded = activity.getString(R.string.upload_contacts_success);
        waitFor(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one record must reach the backend, tagged with the organization's address book
        // id and carrying the picked contact's name and email.
        List<JsonObject> contacts = mBackend.records("ann@example.test", "contacts");
        assertEquals(1, contacts.size());
        assertEquals(org.getAddressBookId(), contacts.get(0).get("addressBookId").getAsString());
        String properties = contacts.get(0).get("properties").toString();
        assertTrue(properties, properties.contains("Eve Park") && properties.contains("eve@example.test"));
    }
}
