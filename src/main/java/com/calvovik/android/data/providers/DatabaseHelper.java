/*
 * Creates and migrates the app's SQLCipher database of contacts, companies, lists, list fields and
 * values, data sources, organizations, email templates and recipients. onCreateDatabase builds the
 * full current schema, and onUpgrade brings an older store up to that same schema. The two getters
 * wrap the base helper's open calls: when opening fails with a key error, they delete the file and
 * open it again. Upgrades are cumulative: stores older than 76 are wiped and rebuilt, and newer
 * ones run, in ascending order, each additive step whose threshold is at or above their stored
 * version.
 */
package com.calvovik.android.data.providers;

import android.content.Context;
import android.util.Log;

import com.calvovik.android.data.security.RIQDatabaseKeyException;
import com.calvovik.android.data.security.RIQSQLiteOpenHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends RIQSQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Passes 90 to the base helper along with the database name; the highest branch in onUpgrade
     * covers stores at 89 or below.
     */
    public DatabaseHelper ( Context context, String databaseName ) {
        super ( context, databaseName, 90 );
    }

    /**
     * If the base helper reports a key failure, the file is deleted and the open is tried once
     * more, so all locally stored rows are discarded; a second key failure is thrown to the
     * caller. Both getters synchronize on this helper, so one thread's delete-and-retry does not
     * overlap another open made through them.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() throws RIQDatabaseKeyException {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (RIQDatabaseKeyException e) {
            // reset that junk
            Log.w(TAG, "Bad key for DB " + getDatabaseName() + ", resetting.");
            // Removing the file by name through the Context lets the retry start from a new file
            // instead of one that can't be read with the current key.
            getContext().deleteDatabase(getDatabaseName());
            db = super.getWritableDatabase();
        }
        return db;
    }

    /**
     * Same delete-and-retry fallback as getWritableDatabase, but through the base helper's read
     * path.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() throws RIQDatabaseKeyException {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (RIQDatabaseKeyException e) {
            // reset that junk
            Log.w(TAG, "Bad key for DB " + getDatabaseName() + ", resetting.");
            getContext().deleteDatabase(getDatabaseName());
            db = super.getReadableDatabase();
        }
        return db;
    }

    /**
     * The CREATE TABLE statements use IF NOT EXISTS, so over a store that already has some tables
     * they only add the missing ones. Each table here must end with the same columns that
     * onUpgrade's additive steps produce.
     */
    @Override
    public void onCreateDatabase ( SQLiteDatabase database ) {
        // UNIQUE (riqid) allows at most one local row per remote contact id, while _id is the
        // local row id.
        database.execSQL( "CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, riqid VARCHAR(255), riq_addrid VARCHAR(255), name VARCHAR(255), email LONGTEXT, phone LONGTEXT, img_small LONGTEXT, img_med LONGTEXT, img_large LONGTEXT, UNIQUE (riqid));" );
        // The three-column uniqueness lets one person hold several values of one type, but not the
        // same value twice; for example, two different email values become two rows.
        database.execSQL( "CREATE TABLE IF NOT EXISTS properties (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_personid VARCHAR(255), type VARCHAR(255), value LONGTEXT, priority INTEGER DEFAULT 0,san_value LONGTEXT, source_type TEXT, inactive INTEGER DEFAULT 0, UNIQUE (riq_personid,type,value));" );
        // Company contacts have two separate uniqueness rules: one row per riqid, and one row per
        // pair of riq_addrid and riq_liid.
        database.execSQL( "CREATE TABLE IF NOT EXISTS company_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, riqid VARCHAR(255), riq_addrid VARCHAR(255), riq_liid VARCHAR(255), img_logo LONGTEXT, img_square LONGTEXT, url_website LONGTEXT, notes LONGTEXT, name LONGTEXT, industry TEXT, employee_count TEXT, UNIQUE (riqid),UNIQUE (riq_addrid,riq_liid));" );

        database.execSQL( "CREATE TABLE IF NOT EXISTS lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id VARCHAR(255), name VARCHAR(255), last_modified INTEGER DEFAULT 0, last_event INTEGER DEFAULT 0, organization_id VARCHAR(255), saved_views TEXT, item_singular TEXT, item_plural TEXT, item_type VARCHAR(255), UNIQUE (riq_id));" );
        // Members are unique per list, so the same riq_id may appear once in each of several
        // lists.
        database.execSQL( "CREATE TABLE IF NOT EXISTS list_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id VARCHAR(255), riqlist_id VARCHAR(255), name VARCHAR(255), is_single_person INTEGER DEFAULT 0, img_small LONGTEXT, img_med LONGTEXT, img_large LONGTEXT, last_modified INTEGER DEFAULT 0, company_id VARCHAR(255), company_contact_id VARCHAR(255), last_event INTEGER DEFAULT 0, UNIQUE (riq_id,riqlist_id));" );
        database.execSQL( "CREATE TABLE IF NOT EXISTS list_member_entities (_id INTEGER PRIMARY KEY AUTOINCREMENT, riqlistmember_id VARCHAR(255), riqperson_id VARCHAR(255), UNIQUE (riqlistmember_id,riqperson_id));" );

        database.execSQL( "CREATE TABLE IF NOT EXISTS list_fields (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id VARCHAR(255), riqlist_id VARCHAR(255), name VARCHAR(255), field_type VARCHAR(255), data_type VARCHAR(255), format VARCHAR(255), date_format TEXT, enum_list LONGTEXT, item_type_id TEXT, is_metric_editable INTEGER DEFAULT 0, is_currency INTEGER DEFAULT 0, currency_format TEXT, UNIQUE (riqlist_id,riq_id));" );
        // One value per list, member and field; the columns match the rows built by
        // EntityListFieldValues.dtoToContentValues.
        database.execSQL( "CREATE TABLE IF NOT EXISTS list_field_values (_id INTEGER PRIMARY KEY AUTOINCREMENT, riqlistfield_id VARCHAR(255), riqlist_id VARCHAR(255), riqmember_id VARCHAR(255), value LONGTEXT, UNIQUE (riqlist_id,riqmember_id,riqlistfield_id));" );

        database.execSQL( "CREATE TABLE IF NOT EXISTS list_status_options (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id VARCHAR(255), riqlistfield_id VARCHAR(255), riqlist_id VARCHAR(255), name LONGTEXT, ordinal INTEGER DEFAULT 0, play_mode VARCHAR(255), pipeline INTEGER DEFAULT 0, UNIQUE (riqlist_id,riqlistfield_id,riq_id));" );
        database.execSQL( "CREATE TABLE IF NOT EXISTS user_picker_views (_id INTEGER PRIMARY KEY AUTOINCREMENT, riqprofile_id VARCHAR(255), riqlist_id VARCHAR(255), name LONGTEXT, email LONGTEXT, img_url LONGTEXT, UNIQUE (riqlist_id,riqprofile_id));" );

        // Includes every column that the upgrade steps for versions 77 to 88 add, so new and
        // upgraded installs end with the same set of columns, though possibly in another order.
        database.execSQL( "CREATE TABLE IF NOT EXISTS data_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id TEXT, uri TEXT, display_name TEXT, first_name TEXT, last_name TEXT, email TEXT, access_token TEXT, status TEXT, expiration_time INTEGER DEFAULT 0, hostname_recv TEXT, disable_inbox INTEGER DEFAULT 0, notifications INTEGER DEFAULT 0, exchange_version TEXT, username TEXT, user_id TEXT, organization_id TEXT, acct_setup_complete INTEGER DEFAULT 0, exchange_auth_error INTEGER DEFAULT 0, locale TEXT, identity_url TEXT, instance_url TEXT, UNIQUE (riq_id));" );
        database.execSQL( "CREATE TABLE IF NOT EXISTS organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT, riq_id TEXT, name TEXT, address_book_id TEXT, user_count INTEGER DEFAULT 0, active_user_count INTEGER DEFAULT 0, is_share_contacts_enabled INTEGER DEFAULT 0, is_share_activity_enabled INTEGER DEFAULT 0, list_row_locking INTEGER DEFAULT 0, is_admin INTEGER DEFAULT 0, UNIQUE (riq_id));" );

        // These two tables go through shared helpers because onUpgrade also creates them for
        // stores from before they existed.
        createEmailTemplatesTable(database);
        createRecipientsTable(database);
    }

    /**
     * A store older than 76 loses all its tables and is rebuilt. A store at 76 or newer keeps its
     * data and runs every step whose threshold is at or above oldVersion. Example: oldVersion 85
     * runs the currency columns (85), the data_sources columns (86, 87, 88) and the recipients
     * table (89), and skips all earlier steps. newVersion is not read.
     */
    @Override
    public void onUpgrade ( SQLiteDatabase database, int oldVersion, int newVersion ) {
        final int MODEL_CHANGE_FORCE_UPGRADE = 76;
        if (oldVersion < MODEL_CHANGE_FORCE_UPGRADE) {
            // Drop all tables and recreate them
            database.execSQL( "DROP TABLE IF EXISTS company_contacts" );
            database.execSQL( "DROP TABLE IF EXISTS properties" );
            database.execSQL( "DROP TABLE IF EXISTS contacts" );
            database.execSQL( "DROP TABLE IF EXISTS data_sources" );
            database.execSQL( "DROP TABLE IF EXISTS list_fields" );
            database.execSQL( "DROP TABLE IF EXISTS list_field_values" );
            database.execSQL( "DROP TABLE IF EXISTS list_member_entities" );
            database.execSQL( "DROP TABLE IF EXISTS list_members" );
            database.execSQL( "DROP TABLE IF EXISTS lists" );
            database.execSQL( "DROP TABLE IF EXISTS list_status_options" );
            database.execSQL( "DROP TABLE IF EXISTS organizations" );
            database.execSQL( "DROP TABLE IF EXISTS user_picker_views" );
            database.execSQL( "DROP TABLE IF EXISTS recipients" );

            onCreate(database);
        }
        else {

            // In this branch oldVersion is at least 76, so this step runs only for exactly 76.
            if ( oldVersion <= 76 ) {
                createEmailTemplatesTable(database);
            }

            // Each ALTER block catches and logs its own exception, so a failing step does not stop
            // later steps. When the first statement in a block throws, the second statement in
            // that block is not run.
            if (oldVersion <= 77) {
                try {
                    database.execSQL("alter table data_sources add exchange_version text");
                    database.execSQL("alter table data_sources add username text");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 78) {
                try {
                    database.execSQL("alter table data_sources add user_id text");
                    database.execSQL("alter table data_sources add organization_id text");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 79) {
                try {
                    database.execSQL("alter table organizations add is_share_activity_enabled INTEGER DEFAULT 0");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 80) {
                try {
                    database.execSQL("alter table organizations add list_row_locking INTEGER DEFAULT 0");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 81) {
                try {
                    database.execSQL("alter table organizations add is_admin INTEGER DEFAULT 0");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            // Without the UPDATE, the new column would read its default 0 on every existing row.
            // The UPDATE runs only if the ALTER succeeded.
            if (oldVersion <= 82) {
                try {
                    database.execSQL("alter table data_sources add acct_setup_complete INTEGER DEFAULT 0");
                    // Treat older installations as setup complete
                    database.execSQL("update data_sources set acct_setup_complete = 1");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 83) {
                try {
                    database.execSQL("alter table list_fields add is_metric_editable INTEGER DEFAULT 0");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 84) {
                try {
                    database.execSQL("alter table list_fields add date_format TEXT");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 85) {
                try {
                    database.execSQL("alter table list_fields add is_currency INTEGER DEFAULT 0");
                    database.execSQL("alter table list_fields add currency_format TEXT");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 86) {
                try {
                    database.execSQL("alter table data_sources add exchange_auth_error INTEGER DEFAULT 0");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 87) {
                try {
                    database.execSQL("alter table data_sources add locale TEXT");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }

            if (oldVersion <= 88) {
                try {
                    database.execSQL("alter table data_sources add identity_url TEXT");
                    database.execSQL("alter table data_sources add instance_url TEXT");
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error updating Database", ex);
                }
            }
            // Uses the same helper as onCreateDatabase, so both paths produce an identical
            // recipients table and index.
            if (oldVersion <= 89) {
                createRecipientsTable(database);
            }
        }
    }

    /**
     * Enables write-ahead logging on each database handed to this hook.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        db.enableWriteAheadLogging();
    }

    /**
     * template_id is unique, so each remote template maps to one row. The single shortcut column
     * holds at most one shortcut per template; see EmailTemplates.setShortcutToTemplate.
     */
    private void createEmailTemplatesTable(SQLiteDatabase database) {
        database.execSQL( "CREATE TABLE IF NOT EXISTS email_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_id TEXT, user_id TEXT, data_source_id TEXT, shortcut TEXT, subject TEXT, body TEXT, UNIQUE (template_id));" );
    }

    /**
     * The email address itself is the primary key, so there is one row per address. The name index
     * serves queries that filter or sort on name.
     */
    private void createRecipientsTable(SQLiteDatabase database) {
        database.execSQL( "CREATE TABLE IF NOT EXISTS recipients (email TEXT PRIMARY KEY, name TEXT, img_url TEXT );" );
        database.execSQL( "CREATE INDEX index_recipients_name ON recipients (name )" );
    }
}
