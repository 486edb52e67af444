/*
 * Serves the app's SQLCipher-encrypted database, calvovik.db, to content resolvers: a static
 * UriMatcher turns each path under the provider authority into an integer code, and each operation
 * switches on that code to choose a table or a join. delete, insert, bulkInsert, query and update
 * all get their connection through getDatabaseHelper, which builds one shared DatabaseHelper on
 * first use; call("call_delete_all") closes that helper and deletes the file, and the next request
 * builds a new helper. Writes call notifyChange, while query registers each cursor for change
 * notification and, for selected content, enqueues a RequestService job carrying the match code
 * and URI. bulkInsert writes through compiled statements, one transaction per batch.
 */
package com.calvovik.android.data.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.security.RIQDatabaseKeyException;
import com.calvovik.android.data.sync.RequestService;

import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Table names and bulkInsert column lists are written inline in each method, so a new table needs
 * a matcher entry plus a case in delete, getType, insert, bulkInsert, query and update; a method
 * whose switch lacks the code throws IllegalArgumentException for that URI.
 */
public class RIQContentProvider extends ContentProvider
{
    /**
     * Paths below are registered only under this authority; a URI with any other authority matches
     * nothing and reaches the default branch of the switches in delete, getType, insert,
     * bulkInsert, query and update.
     */
    private static final String AUTHORITY = "com.calvovik.android.contactprovider";

    /**
     * Codes returned by sUriMatcher. query also sends the code to RequestService as the "content"
     * extra, so changing a number changes what that job receives; otherwise the codes only need to
     * differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int CONTACTS_URI_INDICATOR = 1;
    private static final int PROPERTIES_URI_INDICATOR = 2;
    private static final int ENTITYLISTS_URI_INDICATOR = 3;
    private static final int ENTITYLISTMEMBERS_URI_INDICATOR = 4;
    private static final int ENTITYLISTMEMBERENITIES_URI_INDICATOR = 5;
    private static final int ENTITYLISTFIELDS_URI_INDICATOR = 6;
    /**
     * The codes are not contiguous (70 to 72, 80, 82); every switch compares them by value alone,
     * so the gaps have no effect.
     */
    private static final int ENTITYLISTFIELDVALUES_URI_INDICATOR = 70;
    private static final int ENTITYLISTFIELDVALUESBRIEF_URI_INDICATOR = 71;
    private static final int ENTITYLISTMEMBEROWNERS_URI_INDICATOR = 72;
    private static final int PROPERTIES_WITH_CONTACT_URI_INDICATOR = 80;
    private static final int SINGLE_PERSON_ENTITY_LIST_MEMBER_CONTACTS_URI_INDICATOR = 82;
    private static final int COMPANYCONTACTS_URI_INDICATOR = 10;
    private static final int DATASOURCES_URI_INDICATOR = 11;
    private static final int ORGANIZATIONS_URI_INDICATOR = 12;
    private static final int EMAILTEMPLATES_URI_INDICATOR = 13;
    private static final int RECIPIENTS_URI_INDICATOR = 14;

    /**
     * Registered in the matcher, but query recognises the encryption check by comparing the whole
     * URI with RIQContentConstants.DATABASE_ENCRYPTION_CHECK_URI before matching, and no other
     * method has a case for this code.
     */
    private static final int DATABASE_ENCRYPTION_CHECK_INDICATOR = 1001;

    private static final int ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR = 9;
    private static final int ENTITYLISTSTATUSOPTIONS_URI_INDICATOR = 8;

    /**
     * The trailing segment of these two paths is never read in this class; each code takes the
     * same branch as its plain counterpart (lists or properties) in every switch, and callers
     * narrow the rows through the selection they pass.
     */
    private static final int ENTITYLIST_BY_RIQID_URI_INDICATOR = 21;
    private static final int PROPERTIES_BY_PERSONID_URI_INDICATOR = 22;

    /**
     * Built once in the static initializer below and only read afterwards; match on an
     * unregistered path returns NO_MATCH, which falls to the default branches.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Projection maps for the join queries: SQLiteQueryBuilder replaces each requested column name
     * with the mapped expression, so clients ask for qualified names such as "lists.name" and get
     * back the alias written on the right-hand side.
     */
    private static HashMap<String, String> entityListMembersProjectionMap;
    private static HashMap<String, String> entityListFieldValuesBriefProjectionMap;
    private static HashMap<String, String> entityListMemberOwnersProjectionMap;

    // Lazily created once and shared by all threads querying this provider.
    private volatile DatabaseHelper mDatabaseHelper;

    /**
     * Fills the path table once per class load. "*" matches exactly one path segment of any text,
     * so the wildcard paths below require their exact segment count.
     */
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(AUTHORITY, "contacts", CONTACTS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "properties", PROPERTIES_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "properties_with_contact", PROPERTIES_WITH_CONTACT_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "entity_list_member_contacts", SINGLE_PERSON_ENTITY_LIST_MEMBER_CONTACTS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "company_contacts", COMPANYCONTACTS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "lists", ENTITYLISTS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_members", ENTITYLISTMEMBERS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_member_entities", ENTITYLISTMEMBERENITIES_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_fields", ENTITYLISTFIELDS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_field_values", ENTITYLISTFIELDVALUES_URI_INDICATOR);
        // Two extra segments get the same code as the bare path: ".../list_field_values/a/b"
        // yields 70, while ".../list_field_values/a" yields NO_MATCH and is rejected.
        sUriMatcher.addURI(AUTHORITY, "list_field_values/*/*", ENTITYLISTFIELDVALUES_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_status_options", ENTITYLISTSTATUSOPTIONS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "user_picker_views", ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "data_sources", DATASOURCES_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "organizations", ORGANIZATIONS_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "email_templates", EMAILTEMPLATES_URI_INDICATOR);
        // The literal "riq_id" segment must be present: ".../lists/riq_id/abc" yields 21, while
        // ".../lists/abc" yields NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, "lists/riq_id/*", ENTITYLIST_BY_RIQID_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "properties/riq_personid/*", PROPERTIES_BY_PERSONID_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_field_values_brief", ENTITYLISTFIELDVALUESBRIEF_URI_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "list_members_owners", ENTITYLISTMEMBEROWNERS_URI_INDICATOR);
        // query tests the whole URI for this path before matching, so its code is never switched
        // on there.
        sUriMatcher.addURI(AUTHORITY, "encryption_check", DATABASE_ENCRYPTION_CHECK_INDICATOR);
        sUriMatcher.addURI(AUTHORITY, "recipients", RECIPIENTS_URI_INDICATOR);
    }

    /**
     * Column map for the list_members join with lists; each list_members column passes through
     * unchanged and only the list's name gets an alias.
     */
    static
    {
        entityListMembersProjectionMap = new HashMap<String,String>();
        entityListMembersProjectionMap.put("list_members._id", "list_members._id");
        entityListMembersProjectionMap.put("list_members.riq_id", "list_members.riq_id");
        entityListMembersProjectionMap.put("list_members.riqlist_id", "list_members.riqlist_id");
        entityListMembersProjectionMap.put("list_members.name", "list_members.name");
        // Both joined tables have a name column; the alias lists__name keeps this one apart from
        // list_members.name in the cursor, where both would otherwise come back as "name".
        entityListMembersProjectionMap.put("lists.name", "lists.name AS lists__name");
        entityListMembersProjectionMap.put("list_members.is_single_person", "list_members.is_single_person");
        entityListMembersProjectionMap.put("list_members.img_large", "list_members.img_large");
        entityListMembersProjectionMap.put("list_members.img_med", "list_members.img_med");
        entityListMembersProjectionMap.put("list_members.img_small", "list_members.img_small");
        entityListMembersProjectionMap.put("list_members.last_modified", "list_members.last_modified");
        entityListMembersProjectionMap.put("list_members.last_event", "list_members.last_event");
        entityListMembersProjectionMap.put("list_members.company_id", "list_members.company_id");
        entityListMembersProjectionMap.put("list_members.company_contact_id", "list_members.company_contact_id");
    }

    // matches an entity list member with field values (for an entire list), but not its owner(s) or its list metrics.
    static
    {
        entityListFieldValuesBriefProjectionMap = new HashMap<String,String>();
        // list_members._id is exposed under the plain name _id, the column CursorAdapter and
        // related Android classes require; a null projection selects every value in this map.
        entityListFieldValuesBriefProjectionMap.put("list_members._id", "list_members._id AS _id");
        entityListFieldValuesBriefProjectionMap.put("list_field_values.riqmember_id", "list_field_values.riqmember_id");
        // The list_members__ prefix on these aliases keeps member columns apart from
        // list_field_values columns in the joined cursor.
        entityListFieldValuesBriefProjectionMap.put("list_members.name", "list_members.name AS list_members__name");
        entityListFieldValuesBriefProjectionMap.put("list_members.img_small", "list_members.img_small AS list_members__img_small");
        entityListFieldValuesBriefProjectionMap.put("list_members.img_med", "list_members.img_med AS list_members__img_med");
        entityListFieldValuesBriefProjectionMap.put("list_members.is_single_person", "list_members.is_single_person AS list_members__is_single_person");
        entityListFieldValuesBriefProjectionMap.put("list_members.last_event", "list_members.last_event AS list_members__last_event");
    }

    // matches a given entity list's member owner(s).
    static {
        // Aliases strip the table prefix, so this cursor's columns are plain _id, value and name.
        entityListMemberOwnersProjectionMap = new HashMap<String,String>();
        entityListMemberOwnersProjectionMap.put("user_picker_views._id", "user_picker_views._id AS _id");
        entityListMemberOwnersProjectionMap.put("list_field_values.value", "list_field_values.value AS value");
        entityListMemberOwnersProjectionMap.put("user_picker_views.name", "user_picker_views.name AS name");
    }

    /**
     * Goes through the resolver's call() so the request reaches the running provider instance; the
     * method name must match the "call_delete_all" case in call.
     */
    public static void clearAllData(Context ctx) {
        ctx.getContentResolver().call(RIQContentConstants.AUTHORITY_CONTENT_URI, "call_delete_all", null, null);
    }

    /**
     * Creates the helper on first use, under the lock, so only one instance is made.
     */
    private DatabaseHelper getDatabaseHelper() {
        // Reads the volatile field once into a local, so after initialisation each call costs one
        // volatile read and takes no lock.
        DatabaseHelper helper = mDatabaseHelper;
        if (helper == null) {
            synchronized (this) {
                // Checked again under the lock because another thread may have created the helper
                // between the unlocked read and taking the lock; without the recheck two helpers
                // could be built.
                if (mDatabaseHelper == null) {
                    // Same file name that call() deletes; the two literals must stay identical or
                    // clearing data would leave this file behind.
                    mDatabaseHelper = new DatabaseHelper(getContext(), "calvovik.db");
                }
                helper = mDatabaseHelper;
            }
        }
        return helper;
    }

    /**
     * A key failure is rethrown unchecked, because provider methods cannot declare the checked
     * exception.
     */
    private SQLiteDatabase getReadableDatabase() {
        try {
            return getDatabaseHelper().getReadableDatabase();
        } catch (RIQDatabaseKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both paths share one helper, so both return connections to the same file.
     */
    private SQLiteDatabase getWriteableDatabase() {
        try {
            return getDatabaseHelper().getWritableDatabase();
        } catch (RIQDatabaseKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes from the one table the URI maps to, passing selection and selectionArgs straight to
     * SQLite, so a null selection removes every row of that table. Join-only URIs such as
     * properties_with_contact and list_field_values_brief have no case here and throw.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The connection is opened before the URI is matched, so a key failure surfaces as
        // RuntimeException even when the URI itself is unknown.
        SQLiteDatabase db = getWriteableDatabase();

        int deletedRows = 0;

        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch (sUriMatcherMatch)
        {
            case CONTACTS_URI_INDICATOR:
                deletedRows = db.delete("contacts", selection, selectionArgs);
                break;
            case PROPERTIES_URI_INDICATOR:
            // The by-personid path deletes from the same table; the id in its last segment is not
            // used, only the caller's selection filters rows.
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
                deletedRows = db.delete("properties", selection, selectionArgs);
                break;
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                deletedRows = db.delete("lists", selection, selectionArgs);
                break;
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                deletedRows = db.delete("list_members", selection, selectionArgs);
                break;
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                deletedRows = db.delete("list_member_entities", selection, selectionArgs);
                break;
            case ENTITYLISTFIELDS_URI_INDICATOR:
                deletedRows = db.delete("list_fields", selection, selectionArgs);
                break;
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                deletedRows = db.delete("list_field_values", selection, selectionArgs);
                break;
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR:
                deletedRows = db.delete("list_status_options", selection, selectionArgs);
                break;
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR:
                deletedRows = db.delete("user_picker_views", selection, selectionArgs);
                break;
            case COMPANYCONTACTS_URI_INDICATOR:
                deletedRows = db.delete("company_contacts", selection, selectionArgs);
                break;
            case DATASOURCES_URI_INDICATOR:
                deletedRows = db.delete("data_sources", selection, selectionArgs);
                break;
            case ORGANIZATIONS_URI_INDICATOR:
                deletedRows = db.delete("organizations", selection, selectionArgs);
                break;
            case EMAILTEMPLATES_URI_INDICATOR:
                deletedRows = db.delete("email_templates", selection, selectionArgs);
                break;
            case RECIPIENTS_URI_INDICATOR:
                deletedRows = db.delete("recipients", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // notifyChange() is what lets CursorLoaders know to refresh. This notifies both this content provider internally as well as all processes outside that may have started and are listening
        // for changes to the provided URIs.
        if (deletedRows > 0)
        {
            // Observers hear of a delete only when at least one row went away, so a delete that
            // matches nothing triggers no reloads. getContext returns null until the provider is
            // attached, hence the guard.
            Context context = getContext();
            if (context != null)
            {
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return deletedRows;
    }

    /**
     * Every type returned is a vnd.android.cursor.dir type, a set of rows, including for the paths
     * that end in an id segment.
     */
    public String getType(Uri uri)
    {
        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch(sUriMatcherMatch)
        {
            case CONTACTS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.Contacts";
            case PROPERTIES_URI_INDICATOR:
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
            case PROPERTIES_WITH_CONTACT_URI_INDICATOR:
            case SINGLE_PERSON_ENTITY_LIST_MEMBER_CONTACTS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.ContactProperties";
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityLists";
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityListMembers";
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityListMemberEntities";
            case ENTITYLISTFIELDS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityListFields";
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityListFieldValues";
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EntityListStatusOptions";
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.UserPickerViews";
            case COMPANYCONTACTS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.CompanyContacts";
            case DATASOURCES_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.DataSources";
            case ORGANIZATIONS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.Organizations";
            case EMAILTEMPLATES_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.EmailTemplates";
            case RECIPIENTS_URI_INDICATOR:
                return "vnd.android.cursor.dir/vnd.calvovik.recipients";

            // Reached for NO_MATCH and for matched codes without a type here:
            // list_field_values_brief, list_members_owners and encryption_check.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row into the table for the URI and returns a URI built from the new row id and
     * the CONTENT_URI of the class named in each case.
     */
    public Uri insert(Uri uri, ContentValues values)
    {
        final ContentValues values2;
        // The caller's values are copied into a new ContentValues, so a null argument becomes an
        // empty set and db.insert only ever receives the copy.
        if (values != null) {
            values2 = new ContentValues(values);
        } else {
            values2 = new ContentValues();
        }

        SQLiteDatabase db = getWriteableDatabase();

        Uri returnedUri = null;

        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch (sUriMatcherMatch)
        {
            case CONTACTS_URI_INDICATOR:
                // "phone" is the null-column hack: with an empty values2, SQLite is given this
                // column to set to NULL so the statement still names a column; the other tables
                // pass null and have no such column.
                long contactsRowId = db.insert("contacts", "phone", values2);
                // db.insert returns -1 on failure; the test also treats a row id of 0 as failure,
                // leaving returnedUri null.
                if (contactsRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactsRowId);
                }
                break;
            case PROPERTIES_URI_INDICATOR:
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
                long propertiesRowId = db.insert("properties", null, values2);
                if (propertiesRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(ContactProperties.CONTENT_URI, propertiesRowId);
                }
                break;
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                long entityListsRowId = db.insert("lists", null, values2);
                if (entityListsRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityLists.CONTENT_URI, entityListsRowId);
                }
                break;
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                long entityListMemberRowId = db.insert("list_members", null, values2);
                if (entityListMemberRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityListMembers.CONTENT_URI, entityListMemberRowId);
                }
                break;
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                long entityListMemberEntityRowId = db.insert("list_member_entities", null, values2);
                if (entityListMemberEntityRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityListMembers.CONTENT_URI, entityListMemberEntityRowId);
                }
                break;
            case ENTITYLISTFIELDS_URI_INDICATOR:
                long entityListFieldRowId = db.insert("list_fields", null, values2);
                if (entityListFieldRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityListFields.CONTENT_URI, entityListFieldRowId);
                }
                break;
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                long entityListFieldValueRowId = db.insert("list_field_values", null, values2);
                if (entityListFieldValueRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityListFieldValues.CONTENT_URI, entityListFieldValueRowId);
                }
                break;
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR:
                long entityListStatusOptionRowId = db.insert("list_status_options", null, values2);
                if (entityListStatusOptionRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EntityListStatusOptions.CONTENT_URI, entityListStatusOptionRowId);
                }
                break;
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR:
                long entityListUserPickerViewRowId = db.insert("user_picker_views", null, values2);
                if (entityListUserPickerViewRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(UserPickerViews.CONTENT_URI, entityListUserPickerViewRowId);
                }
                break;
            case COMPANYCONTACTS_URI_INDICATOR:
                long companyContactsRowId = db.insert("company_contacts", null, values2);
                if (companyContactsRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(CompanyContacts.CONTENT_URI, companyContactsRowId);
                }
                break;
            case DATASOURCES_URI_INDICATOR:
                long dataSourcesRowId = db.insert("data_sources", null, values2);
                if (dataSourcesRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(DataSources.CONTENT_URI, dataSourcesRowId);
                }
                break;
            case ORGANIZATIONS_URI_INDICATOR:
                long organizationsRowId = db.insert("organizations", null, values2);
                if (organizationsRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(Organizations.CONTENT_URI, organizationsRowId);
                }
                break;
            case EMAILTEMPLATES_URI_INDICATOR:
                long emailTemplatesRowId = db.insert("email_templates", null, values2);
                if (emailTemplatesRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(EmailTemplates.CONTENT_URI, emailTemplatesRowId);
                }
                break;
            case RECIPIENTS_URI_INDICATOR:
                long recipientsRowId = db.insert("recipients", null, values2);
                if (recipientsRowId > 0)
                {
                    returnedUri = ContentUris.withAppendedId(Recipients.CONTENT_URI, recipientsRowId);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // In case something went wrong doing the insert...
        if (returnedUri == null) {
            // Reached when the row id was -1 or 0; the caller gets an SQLException instead of a
            // null Uri, and no notification is sent.
            throw new SQLException("Failed to insert row into " + uri);
        }

        // notifyChange() is what lets CursorLoaders know to refresh. This notifies both this content provider internally as well as all processes outside that may have started and are
        // listening for changes to the provided URIs.
        Context context = getContext();
        // The notification uses the new row's URI, whereas delete, bulkInsert and update notify on
        // the URI they were given.
        if (context != null) {
            context.getContentResolver().notifyChange(returnedUri, null);
        }

        return returnedUri;
    }

    /**
     * Leaves the slot unbound when the value is null; because each loop calls clearBindings first,
     * the column then receives SQL NULL.
     */
    private void bindString(SQLiteStatement st, int i, String s) {
        if (s != null) {
            st.bindString(i, s);
        }
    }

    /**
     * Null and false both bind 0 and true binds 1, so a missing boolean is stored as 0, never
     * NULL.
     */
    private void bindBoolean(SQLiteStatement st, int i, Boolean b) {
        st.bindLong(i, b != null && b ? 1 : 0);
    }

    /**
     * A missing number is stored as 0, not NULL; a row without a "last_event" key, for example,
     * gets last_event = 0.
     */
    private void bindLong(SQLiteStatement st, int i, Long l) {
        st.bindLong(i, l != null ? l : 0);
    }

    /**
     * Each supported URI compiles one statement and reuses it for every row inside a single
     * transaction, so a batch of N rows commits once. setTransactionSuccessful runs only after the
     * loop, so an exception from any executeInsert reaches the finally block without it and the
     * whole batch is rolled back.
     */
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        SQLiteDatabase db = getWriteableDatabase();

        // Only the codes with cases below use the compiled path; the remaining ones go to
        // ContentProvider.bulkInsert.
        int rowsInserted = 0;
        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch(sUriMatcherMatch)
        {
            case CONTACTS_URI_INDICATOR: {
                // INSERT OR REPLACE turns a row that collides with an existing one on a uniqueness
                // constraint into an overwrite, so a record already present is replaced instead of
                // aborting the transaction.
                SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO contacts (riqid, riq_addrid, name, email, phone, img_small, img_med, img_large) VALUES (?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    // The count is the input length taken before the loop, so rows skipped for a
                    // missing riqid are still counted: for 5 rows of which 2 lack riqid, 3 are
                    // written and 5 is returned. The same holds for every case that assigns
                    // values.length before its loop.
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riqid");
                        // Slot 1 is bound with st.bindString directly rather than the
                        // null-tolerant helper, so the key must be present; rows without it are
                        // skipped.
                        if (riqId == null) {
                            continue;
                        }

                        // Clears values left from the previous row; since the helpers skip nulls,
                        // without this a null field would silently reuse the prior row's value.
                        st.clearBindings();

                        st.bindString(1, riqId);
                        bindString(st, 2, row.getAsString("riq_addrid"));
                        bindString(st, 3, row.getAsString("name"));
                        bindString(st, 4, row.getAsString("email"));
                        bindString(st, 5, row.getAsString("phone"));
                        bindString(st, 6, row.getAsString("img_small"));
                        bindString(st, 7, row.getAsString("img_med"));
                        bindString(st, 8, row.getAsString("img_large"));

                        // Runs the compiled statement with the current bindings; the returned row
                        // id is not used.
                        st.executeInsert();
                    }
                    // Marks the batch for commit; reached only when the loop finished without
                    // throwing.
                    db.setTransactionSuccessful();
                } finally {
                    // Runs on both paths: commits if the transaction was marked successful,
                    // otherwise rolls back; the statement is closed afterwards so its compiled
                    // resources are released even after a failure.
                    db.endTransaction();
                    st.close();
                }
            }
                break;
            case PROPERTIES_URI_INDICATOR:
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
                // Unlike the other cases, properties rows need no key: every row is bound, and a
                // missing riq_personid is stored as NULL.
                SQLiteStatement st2 = db.compileStatement("INSERT OR REPLACE INTO properties (riq_personid, type, value, san_value, source_type, inactive) VALUES (?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    for (ContentValues row : values) {
                        st2.clearBindings();

                        bindString(st2, 1, row.getAsString("riq_personid"));
                        bindString(st2, 2, row.getAsString("type"));
                        bindString(st2, 3, row.getAsString("value"));
                        bindString(st2, 4, row.getAsString("san_value"));
                        bindString(st2, 5, row.getAsString("source_type"));
                        bindBoolean(st2, 6, row.getAsBoolean("inactive"));

                        st2.executeInsert();
                    }
                    // Set only after the loop, so a failed batch keeps the count at 0; with the
                    // catch below, this case then returns 0 and sends no notification instead of
                    // throwing.
                    rowsInserted = values.length;
                    db.setTransactionSuccessful();
                } catch (SQLException | android.database.SQLException t) {
                    // Insert failures are swallowed; the unfinished transaction is rolled back.
                } finally {
                    db.endTransaction();
                    st2.close();
                }
            break;
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                // Same pattern as contacts, keyed on riq_id; both timestamps go through bindLong,
                // so missing ones become 0.
                SQLiteStatement st3 = db.compileStatement("INSERT OR REPLACE INTO lists (riq_id, name, last_modified, last_event, organization_id, item_type, saved_views, item_singular, item_plural) VALUES (?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st3.clearBindings();

                        st3.bindString(1, riqId);
                        bindString(st3, 2, row.getAsString("name"));
                        bindLong(st3, 3, row.getAsLong("last_modified"));
                        bindLong(st3, 4, row.getAsLong("last_event"));
                        bindString(st3, 5, row.getAsString("organization_id"));
                        bindString(st3, 6, row.getAsString("item_type"));
                        bindString(st3, 7, row.getAsString("saved_views"));
                        bindString(st3, 8, row.getAsString("item_singular"));
                        bindString(st3, 9, row.getAsString("item_plural"));

                        st3.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st3.close();
                }
            break;
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                // Member rows keyed on riq_id; riqlist_id links a member to lists.riq_id, the
                // column query joins on for list_members.
                SQLiteStatement st4 = db.compileStatement("INSERT OR REPLACE INTO list_members (riq_id, riqlist_id, name, is_single_person, img_small, img_med, img_large, last_modified, company_id, company_contact_id, last_event) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st4.clearBindings();

                        st4.bindString(1, riqId);
                        bindString(st4, 2, row.getAsString("riqlist_id"));
                        bindString(st4, 3, row.getAsString("name"));
                        bindBoolean(st4, 4, row.getAsBoolean("is_single_person"));
                        bindString(st4, 5, row.getAsString("img_small"));
                        bindString(st4, 6, row.getAsString("img_med"));
                        bindString(st4, 7, row.getAsString("img_large"));
                        bindLong(st4, 8, row.getAsLong("last_modified"));
                        bindString(st4, 9, row.getAsString("company_id"));
                        bindString(st4, 10, row.getAsString("company_contact_id"));
                        bindLong(st4, 11, row.getAsLong("last_event"));

                        st4.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st4.close();
                }
            break;
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                // Rows without riqlistmember_id are skipped; a missing riqperson_id is stored as
                // NULL.
                SQLiteStatement st5 = db.compileStatement("INSERT OR REPLACE INTO list_member_entities (riqlistmember_id, riqperson_id) VALUES (?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riqlistmember_id");
                        if (riqId == null) {
                            continue;
                        }

                        st5.clearBindings();

                        st5.bindString(1, riqId);
                        bindString(st5, 2, row.getAsString("riqperson_id"));

                        st5.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st5.close();
                }
            break;
            case ENTITYLISTFIELDS_URI_INDICATOR:
                // is_metric_editable is the only boolean bound as one; is_currency is read with
                // getAsString, so a Boolean put into the values is stored as the text "true" or
                // "false".
                SQLiteStatement st6 = db.compileStatement("INSERT OR REPLACE INTO list_fields (riq_id, riqlist_id, name, field_type, data_type, format, enum_list, item_type_id, is_metric_editable, date_format, is_currency, currency_format) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st6.clearBindings();

                        st6.bindString(1, riqId);
                        bindString(st6, 2, row.getAsString("riqlist_id"));
                        bindString(st6, 3, row.getAsString("name"));
                        bindString(st6, 4, row.getAsString("field_type"));
                        bindString(st6, 5, row.getAsString("data_type"));
                        bindString(st6, 6, row.getAsString("format"));
                        bindString(st6, 7, row.getAsString("enum_list"));
                        bindString(st6, 8, row.getAsString("item_type_id"));
                        bindBoolean(st6, 9, row.getAsBoolean("is_metric_editable"));
                        bindString(st6, 10, row.getAsString("date_format"));
                        bindString(st6, 11, row.getAsString("is_currency"));
                        bindString(st6, 12, row.getAsString("currency_format"));

                        st6.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st6.close();
                }
            break;
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                // Rows are skipped on a missing riqlistfield_id; riqmember_id is the column the
                // brief and owners queries join on.
                SQLiteStatement st7 = db.compileStatement("INSERT OR REPLACE INTO list_field_values (riqlistfield_id, riqlist_id, riqmember_id, value) VALUES (?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riqlistfield_id");
                        if (riqId == null) {
                            continue;
                        }

                        st7.clearBindings();

                        st7.bindString(1, riqId);
                        bindString(st7, 2, row.getAsString("riqlist_id"));
                        bindString(st7, 3, row.getAsString("riqmember_id"));
                        bindString(st7, 4, row.getAsString("value"));

                        st7.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st7.close();
                }
            break;
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR: {
                // Rows are skipped on a missing riqlist_id; riqprofile_id is what the owners query
                // compares with the field value.
                SQLiteStatement st9 = db.compileStatement("INSERT OR REPLACE INTO user_picker_views (riqlist_id, riqprofile_id, name, email, img_url) VALUES (?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riqlist_id");
                        if (riqId == null) {
                            continue;
                        }

                        st9.clearBindings();

                        st9.bindString(1, riqId);
                        bindString(st9, 2, row.getAsString("riqprofile_id"));
                        bindString(st9, 3, row.getAsString("name"));
                        bindString(st9, 4, row.getAsString("email"));
                        bindString(st9, 5, row.getAsString("img_url"));

                        st9.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st9.close();
                }
            }
            break;
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR: {
                // A missing ordinal is stored as 0 and a missing pipeline flag as 0.
                SQLiteStatement st10 = db.compileStatement("INSERT OR REPLACE INTO list_status_options (riq_id, riqlist_id, riqlistfield_id, name, ordinal, pipeline, play_mode) VALUES (?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st10.clearBindings();

                        st10.bindString(1, riqId);
                        bindString(st10, 2, row.getAsString("riqlist_id"));
                        bindString(st10, 3, row.getAsString("riqlistfield_id"));
                        bindString(st10, 4, row.getAsString("name"));
                        bindLong(st10, 5, row.getAsLong("ordinal"));
                        bindBoolean(st10, 6, row.getAsBoolean("pipeline"));
                        bindString(st10, 7, row.getAsString("play_mode"));

                        st10.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st10.close();
                }
            }
            break;
            case COMPANYCONTACTS_URI_INDICATOR: {
                // employee_count is read with getAsString, so a numeric value is stored as its
                // text form.
                SQLiteStatement st11 = db.compileStatement("INSERT OR REPLACE INTO company_contacts (riqid, riq_addrid, riq_liid, name, img_logo, img_square, url_website, notes, industry, employee_count) VALUES (?,?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riqid");
                        if (riqId == null) {
                            continue;
                        }

                        st11.clearBindings();

                        st11.bindString(1, riqId);
                        bindString(st11, 2, row.getAsString("riq_addrid"));
                        bindString(st11, 3, row.getAsString("riq_liid"));
                        bindString(st11, 4, row.getAsString("name"));
                        bindString(st11, 5, row.getAsString("img_logo"));
                        bindString(st11, 6, row.getAsString("img_square"));
                        bindString(st11, 7, row.getAsString("url_website"));
                        bindString(st11, 8, row.getAsString("notes"));
                        bindString(st11, 9, row.getAsString("industry"));
                        bindString(st11, 10, row.getAsString("employee_count"));

                        st11.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st11.close();
                }
            }
            break;
            case DATASOURCES_URI_INDICATOR: {
                // expiration_time is the only number and acct_setup_complete the only boolean;
                // every other column is bound as a string or left NULL.
                SQLiteStatement st12 = db.compileStatement("INSERT OR REPLACE INTO data_sources (riq_id, uri, display_name, first_name, last_name, email, access_token, status, expiration_time,hostname_recv, exchange_version, username, acct_setup_complete, locale) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st12.clearBindings();

                        st12.bindString(1, riqId);
                        bindString(st12, 2, row.getAsString("uri"));
                        bindString(st12, 3, row.getAsString("display_name"));
                        bindString(st12, 4, row.getAsString("first_name"));
                        bindString(st12, 5, row.getAsString("last_name"));
                        bindString(st12, 6, row.getAsString("email"));
                        bindString(st12, 7, row.getAsString("access_token"));
                        bindString(st12, 8, row.getAsString("status"));
                        bindLong(st12, 9, row.getAsLong("expiration_time"));
                        bindString(st12, 10, row.getAsString("hostname_recv"));
                        bindString(st12, 11, row.getAsString("exchange_version"));
                        bindString(st12, 12, row.getAsString("username"));
                        bindBoolean(st12, 13, row.getAsBoolean("acct_setup_complete"));
                        bindString(st12, 14, row.getAsString("locale"));

                        st12.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st12.close();
                }
            }
            break;
            case ORGANIZATIONS_URI_INDICATOR: {
                // Missing counts are stored as 0 and missing flags as 0.
                SQLiteStatement st13 = db.compileStatement("INSERT OR REPLACE INTO organizations (riq_id, name, address_book_id, user_count, active_user_count, is_share_contacts_enabled, is_share_activity_enabled, list_row_locking, is_admin) VALUES (?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("riq_id");
                        if (riqId == null) {
                            continue;
                        }

                        st13.clearBindings();

                        st13.bindString(1, riqId);
                        bindString(st13, 2, row.getAsString("name"));
                        bindString(st13, 3, row.getAsString("address_book_id"));
                        bindLong(st13, 4, row.getAsLong("user_count"));
                        bindLong(st13, 5, row.getAsLong("active_user_count"));
                        bindBoolean(st13, 6, row.getAsBoolean("is_share_contacts_enabled"));
                        bindBoolean(st13, 7, row.getAsBoolean("is_share_activity_enabled"));
                        bindBoolean(st13, 8, row.getAsBoolean("list_row_locking"));
                        bindBoolean(st13, 9, row.getAsBoolean("is_admin"));

                        st13.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st13.close();
                }
            }
            break;
            case EMAILTEMPLATES_URI_INDICATOR: {
                // Keyed on template_id rather than riq_id; otherwise the same skip, bind and
                // commit pattern.
                SQLiteStatement st14 = db.compileStatement("INSERT OR REPLACE INTO email_templates (template_id, user_id, data_source_id, shortcut, subject, body) VALUES (?,?,?,?,?,?)");
                db.beginTransaction();
                try {
                    rowsInserted = values.length;
                    for (ContentValues row : values) {
                        String riqId = row.getAsString("template_id");
                        if (riqId == null) {
                            continue;
                        }

                        st14.clearBindings();

                        st14.bindString(1, riqId);
                        bindString(st14, 2, row.getAsString("user_id"));
                        bindString(st14, 3, row.getAsString("data_source_id"));
                        bindString(st14, 4, row.getAsString("shortcut"));
                        bindString(st14, 5, row.getAsString("subject"));
                        bindString(st14, 6, row.getAsString("body"));

                        st14.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st14.close();
                }
            }
            break;
            case RECIPIENTS_URI_INDICATOR: {
                // Two statements: the insert adds an address not yet present, the update rewrites
                // the name of one that is. OR IGNORE keeps an existing row and its row id instead
                // of replacing it.
                SQLiteStatement st15 = db.compileStatement("INSERT OR IGNORE INTO recipients (email, name) VALUES (?,?)");
                SQLiteStatement st16 = db.compileStatement("UPDATE recipients SET name = ? WHERE email = ?");

                db.beginTransaction();
                try {
                    // Rows without an email are skipped and, unlike the other cases, not counted,
                    // because here the count grows per processed row.
                    for (ContentValues row : values) {
                        String email = row.getAsString("email");
                        if (email == null) {
                            continue;
                        }

                        // Insert new entry, unless email already exists
                        st15.clearBindings();
                        st15.bindString(1, email);
                        bindString(st15, 2, row.getAsString("name"));

                        // executeInsert returns -1 when the ignore clause suppressed the row.
                        // Trace: a new address gives a row id and counts 1; an existing address
                        // with a name runs the update and counts the rows changed (1); an existing
                        // address with a null name takes the else branch and counts 1 although
                        // nothing changed. Three such rows return 3.
                        if (st15.executeInsert() == -1 && row.getAsString("name") != null) {
                            // If duplicate was found, try updating name
                            st16.clearBindings();
                            st16.bindString(1, row.getAsString("name"));
                            st16.bindString(2, email);

                            // executeUpdateDelete returns how many rows the UPDATE changed, so the
                            // count grows by the rows whose name was rewritten.
                            rowsInserted += st16.executeUpdateDelete();
                        } else {
                            // If no duplicate (insert succeeded) or no name to update
                            rowsInserted++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    st15.close();
                    st16.close();
                }

            }
            break;
            // These URIs name joins, not tables. ContentProvider.bulkInsert calls insert once per
            // row, and insert has no case for them, so any non-empty array ends in
            // IllegalArgumentException on its first row; an empty array returns 0.
            case ENTITYLISTFIELDVALUESBRIEF_URI_INDICATOR:
            case PROPERTIES_WITH_CONTACT_URI_INDICATOR:
            case SINGLE_PERSON_ENTITY_LIST_MEMBER_CONTACTS_URI_INDICATOR:
            default:
                return super.bulkInsert(uri, values);
        }

        // Observers of the request URI are notified once per batch, not once per row.
        if (rowsInserted > 0) {
            // notifyChange() is what lets CursorLoaders know to refresh. This notifies both this content provider internally as well as all processes outside that may have started and are
            // listening for changes to the provided URIs.
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return rowsInserted;
    }

    /**
     * Answers reads by setting up an SQLiteQueryBuilder with the table or join for the URI,
     * running it on the readable connection and returning the open cursor, which the caller must
     * close.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Checked before any matching or logging. The statement reads the schema table, which
        // needs the file decrypted with the connection's key, so a key problem fails here, either
        // as RuntimeException from getWriteableDatabase or from the query. The returned cursor
        // gets no notification URI and starts no job.
        if (RIQContentConstants.DATABASE_ENCRYPTION_CHECK_URI.equals(uri)) {
            return getWriteableDatabase().rawQuery("select count(*) from sqlite_master", null);
        }

        // Whether this query also enqueues a RequestService job; only the cases below that assign
        // it turn it on.
        boolean shouldSync = false;
        // Log the query when one of the selection arguments is null.
        if (selectionArgs != null) {
            // Scans for a null argument only to decide whether to log; the query still runs with
            // the arguments exactly as given.
            boolean nullArgs = false;
            for (int i = 0; i < selectionArgs.length; i++) {
                if (selectionArgs[i] == null) {
                    nullArgs = true;
                    break;
                }
            }
            if (nullArgs) {
                String qproj;
                if (projection == null || projection.length == 0) {
                    qproj = "*";
                } else {
                    qproj = TextUtils.join(", ", projection);
                }
                String query = "SELECT " + qproj + " FROM " + uri + " WHERE " + selection + ";  // " +
                        TextUtils.join(", ", selectionArgs);
                CrashLogger.log(query);
            }
        }

        // A new builder per call, so tables, projection map and distinct flag set below never
        // carry over between queries.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch (sUriMatcherMatch) {
            case CONTACTS_URI_INDICATOR:
                queryBuilder.setTables("contacts");
                shouldSync = true;
                break;
            case PROPERTIES_URI_INDICATOR:
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
                queryBuilder.setTables("properties");
                shouldSync = true;
                break;
            case PROPERTIES_WITH_CONTACT_URI_INDICATOR:
                // Inner join: only properties whose riq_personid matches a contact's riqid are
                // returned, with columns of both tables; no projection map is set, so clients use
                // the column names as SQLite resolves them.
                queryBuilder.setTables("contacts INNER JOIN properties ON properties.riq_personid = contacts.riqid");
                break;
            case SINGLE_PERSON_ENTITY_LIST_MEMBER_CONTACTS_URI_INDICATOR:
                // The left join keeps every contact, including those without a
                // list_member_entities row, whose entity columns come back NULL.
                queryBuilder.setTables("contacts LEFT JOIN list_member_entities ON contacts.riqid = list_member_entities.riqperson_id");
                break;
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                queryBuilder.setTables("lists");
                break;
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                // The inner join drops members whose riqlist_id matches no list.
                queryBuilder.setTables("list_members INNER JOIN lists ON list_members.riqlist_id = lists.riq_id");
                queryBuilder.setProjectionMap(entityListMembersProjectionMap);
                shouldSync = true;
                break;
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                queryBuilder.setTables("list_member_entities INNER JOIN list_members ON list_members.riq_id = list_member_entities.riqlistmember_id");
                shouldSync = true;
                break;
            case ENTITYLISTFIELDS_URI_INDICATOR:
                queryBuilder.setTables("list_fields");
                shouldSync = true;
                break;
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                queryBuilder.setTables("list_field_values");
                break;
            case ENTITYLISTFIELDVALUESBRIEF_URI_INDICATOR:
                // One output row per field value of each member, so a member with three field
                // values appears three times.
                queryBuilder.setTables("list_members INNER JOIN list_field_values ON list_members.riq_id = list_field_values.riqmember_id");
                queryBuilder.setProjectionMap(entityListFieldValuesBriefProjectionMap);
                shouldSync = true;
                break;
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR:
                queryBuilder.setTables("list_status_options");
                shouldSync = true;
                break;
            case ENTITYLISTMEMBEROWNERS_URI_INDICATOR:
                // join <list_members> with <list_field_values> on riqmember_id,
                // then join with <user_picker_views> on the list and the profile id held in the field value.
                queryBuilder.setTables("list_members INNER JOIN list_field_values ON list_members.riq_id = list_field_values.riqmember_id INNER JOIN user_picker_views ON list_members.riqlist_id = user_picker_views.riqlist_id AND riqprofile_id = SUBSTR(list_field_values.value, 4)");
                // SUBSTR(list_field_values.value, 4) drops the first three characters before
                // comparing with riqprofile_id; a value of "ab:42", for example, is compared as
                // "42".
                queryBuilder.setProjectionMap(entityListMemberOwnersProjectionMap);
                // DISTINCT collapses identical _id, value and name rows, which occur when several
                // members of a list share the same owner.
                queryBuilder.setDistinct(true);
                shouldSync = true;
                break;
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR:
                queryBuilder.setTables("user_picker_views");
                shouldSync = true;
                break;
            case COMPANYCONTACTS_URI_INDICATOR:
                queryBuilder.setTables("company_contacts");
                shouldSync = true;
                break;
            case DATASOURCES_URI_INDICATOR:
                queryBuilder.setTables("data_sources");
                break;
            case ORGANIZATIONS_URI_INDICATOR:
                queryBuilder.setTables("organizations");
                break;
            case EMAILTEMPLATES_URI_INDICATOR:
                queryBuilder.setTables("email_templates");
                break;
            case RECIPIENTS_URI_INDICATOR:
                queryBuilder.setTables("recipients");
                shouldSync = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The connection is opened only after the URI is accepted, so an unknown URI fails with
        // IllegalArgumentException before any database work.
        SQLiteDatabase readableDatabase = getReadableDatabase();

        // projection, selection, selectionArgs and sortOrder pass through unchanged; no GROUP BY
        // or HAVING is used.
        Cursor c = queryBuilder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder);

        // register to watch a content URI for changes
        Context context = getContext();
        // Registering the request URI lets a later notifyChange on that URI mark the cursor stale,
        // which is how the notifications from delete, bulkInsert and update reach loaders holding
        // it.
        if (context != null && sUriMatcherMatch != DATABASE_ENCRYPTION_CHECK_INDICATOR) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        // A job is enqueued on every qualifying query, not just the first, and the cursor is
        // returned at once with the rows stored now.
        if (shouldSync && context != null) {
            // Enqueue a RequestService job for the queried content.
            Intent i = new Intent(context.getApplicationContext(), RequestService.class);
            // The job receives the integer match code and the original URI, so the constant values
            // above are part of what RequestService sees.
            i.putExtra("content", sUriMatcherMatch);
            i.putExtra("content_uri", uri);
            RequestService.enqueueWork(context, i);
        }

        return c;
    }

    /**
     * Updates rows of the one mapped table with the caller's values, passing selection and args
     * straight to SQLite; as in delete, join-only URIs have no case and throw.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = getWriteableDatabase();

        int updatedCount = 0;
        String table;
        int sUriMatcherMatch = sUriMatcher.match(uri);
        switch (sUriMatcherMatch) {
            case CONTACTS_URI_INDICATOR:
                table = "contacts";
                break;
            case PROPERTIES_URI_INDICATOR:
            case PROPERTIES_BY_PERSONID_URI_INDICATOR:
                table = "properties";
                break;
            case ENTITYLISTS_URI_INDICATOR:
            case ENTITYLIST_BY_RIQID_URI_INDICATOR:
                table = "lists";
                break;
            case ENTITYLISTMEMBERS_URI_INDICATOR:
                table = "list_members";
                break;
            case ENTITYLISTMEMBERENITIES_URI_INDICATOR:
                table = "list_member_entities";
                break;
            case ENTITYLISTFIELDS_URI_INDICATOR:
                table = "list_fields";
                break;
            case ENTITYLISTFIELDVALUES_URI_INDICATOR:
                table = "list_field_values";
                break;
            case ENTITYLISTSTATUSOPTIONS_URI_INDICATOR:
                table = "list_status_options";
                break;
            case ENTITYLISTSUSERPICKERVIEW_URI_INDICATOR:
                table = "user_picker_views";
                break;
            case COMPANYCONTACTS_URI_INDICATOR:
                table = "company_contacts";
                break;
            case DATASOURCES_URI_INDICATOR:
                table = "data_sources";
                break;
            case ORGANIZATIONS_URI_INDICATOR:
                table = "organizations";
                break;
            case EMAILTEMPLATES_URI_INDICATOR:
                table = "email_templates";
                break;
            case RECIPIENTS_URI_INDICATOR:
                table = "recipients";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Returns the number of rows changed; a null selection updates every row of the table.
        updatedCount = db.update(table, values, selection, selectionArgs);

        // notifyChange() is what lets CursorLoaders know to refresh. This notifies both this content provider internally as well as all processes outside that may have started and are listening
        // for changes to the provided URIs.
        Context context = getContext();
        // Unlike delete, observers are notified even when no row changed, so each update call
        // triggers reloads of registered cursors.
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return updatedCount;
    }

    /**
     * Handles provider-level commands that are not row operations; any method name other than
     * "call_delete_all" does nothing, and the method returns null in both cases.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "call_delete_all":
                // Holds the same lock as the slow path of getDatabaseHelper, so no helper is
                // created while the old one is closed and the file deleted; the next request then
                // builds a new helper.
                synchronized (this) {
                    if (mDatabaseHelper != null) {
                        mDatabaseHelper.close();
                        mDatabaseHelper = null;
                    }
                    Context context = getContext();
                    if (context != null) {
                        // Context.deleteDatabase removes the file from the app's database
                        // directory together with its journal files; the name must match the one
                        // passed to DatabaseHelper.
                        context.deleteDatabase("calvovik.db");
                    }
                }
            break;
        }
        return null;
    }

    /**
     * Builds len comma-separated bind markers for a list such as IN (...); len 3 gives "?,?,?".
     */
    public static String makePlaceholders(int len) {
        // Lengths below 1 are rejected, so a caller with an empty list must handle it before
        // calling.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        }

        // The capacity is exact: one character for the first "?" and two for each of the len-1
        // ",?" that follow, so len 3 needs 1 + 2*2 = 5 = 3*2-1.
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Opens nothing at creation; the database is first opened when a request calls
     * getDatabaseHelper, so creating the provider does no disk or key work.
     */
    public boolean onCreate() {
        return true;
    }
}
