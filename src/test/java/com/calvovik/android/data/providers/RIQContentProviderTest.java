/*
 * Registers RIQContentProvider under its authority on a plain Application and works with it only
 * through the ContentResolver, covering insert, bulk insert, query and delete, the refusal of an
 * unknown path, and how the provider opens a database file written beforehand. The file tests
 * first write calvovik.db directly with the SQLCipher library, then let the provider's first query
 * open it. setUp must clear DatabaseMigrationHelper's cached instances before the provider is
 * created, so each test's provider opens its own files from scratch.
 */
package com.calvovik.android.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvovik.android.data.security.DatabaseMigrationHelper;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** J39: the app's data goes in and comes out through RIQContentProvider's URIs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RIQContentProviderTest {

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // One migration helper per database file and process; each test has a new process's files.
        Field instances = DatabaseMigrationHelper.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        mContext = RuntimeEnvironment.getApplication();
        // Resolver calls for this authority reach the new provider instance from here on.
        Robolectric.buildContentProvider(RIQContentProvider.class).create("com.calvovik.android.contactprovider");
        mResolver = mContext.getContentResolver();
    }

    /**
     * Fails unless the URI returns exactly one row, then returns that row's value for the named
     * column; the cursor is closed by try-with-resources.
     */
    private String nameOfOnlyRow(Uri uri, String column) {
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void insertsAndQueriesRows() {
        ContentValues contact = new ContentValues();
        contact.put("riqid", "p1");
        contact.put("name", "Ann Lee");
        contact.put("email", "ann@example.test");
        Uri inserted = mResolver.insert(Contacts.CONTENT_URI, contact);
        assertNotNull(inserted);
        assertEquals("Ann Lee", nameOfOnlyRow(Contacts.CONTENT_URI, "name"));

        ContentValues company = new ContentValues();
        company.put("riqid", "c1");
        company.put("name", "Acme");
        // A bulk insert of a single row must be readable in the same way as the single insert
        // above.
        mResolver.bulkInsert(CompanyContacts.CONTENT_URI, new ContentValues[] {company});
        assertEquals("Acme", nameOfOnlyRow(CompanyContacts.CONTENT_URI, "name"));

        // delete must report exactly one row removed, and a fresh query must then return no rows.
        assertEquals(1, mResolver.delete(Contacts.CONTENT_URI, "riqid = ?", new String[] {"p1"}));
        try (Cursor c = mResolver.query(Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * A path the provider does not recognise must throw IllegalArgumentException instead of
     * returning an empty cursor.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        mResolver.query(Uri.parse("content://com.calvovik.android.contactprovider/nothing"), null, null, null, null);
    }

    /**
     * Creates the databases directory, since it may not exist before anything has opened a
     * database, and openDatabase does not create parent directories.
     */
    private File databaseFile() {
        File file = mContext.getDatabasePath("calvovik.db");
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void anUnencryptedDatabaseIsMigratedWithItsRows() {
        SQLiteDatabase plain = SQLiteDatabase.openDatabase(databaseFile().getPath(), "", null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        // The file is given the provider's own schema through DatabaseHelper.onCreateDatabase, one
        // row is inserted, and the file is stamped with schema version 90 before it is closed.
        new DatabaseHelper(mContext, "calvovik.db").onCreateDatabase(plain);
        plain.execSQL("INSERT INTO contacts (riqid, name) VALUES ('p1', 'Old Row')");
        plain.setVersion(90);
        plain.close();

        // This query is the provider's first open of the file, so finding the row shows it
        // survived being opened and migrated.
        assertEquals("Old Row", nameOfOnlyRow(Contacts.CONTENT_URI, "name"));
    }

    @Test
    public void aDatabaseUnderAnotherKeyIsStartedAfresh() {
        // The file is written under a different key, so the provider cannot read it with its own.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(databaseFile().getPath(), "a lost key", null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        other.execSQL("CREATE TABLE stale (x INTEGER)");
        other.close();

        // The encryption-check URI must return a row whose first column is positive after the
        // provider has opened the file.
        try (Cursor c = mResolver.query(RIQContentConstants.DATABASE_ENCRYPTION_CHECK_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getInt(0) > 0);
        }
        // The contacts table is empty, so the unreadable file was replaced by a new database, not
        // reused.
        try (Cursor c = mResolver.query(Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
