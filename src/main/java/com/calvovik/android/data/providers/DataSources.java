package com.calvovik.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.android.data.util.AssertUtil;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.PropertyDTO;
import com.calvovik.dto.client.UserCredentialDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DataSources. This is a Data Access class for DataSources. It defines the broadcast intents and methods for
 * fetching and querying the DataSource table and methods to support marshalling between DTOs and local structures.
 * Its counterpart is "com.calvovik.dto.client.DataSourceDTO".
 */
public class DataSources implements BaseColumns
{
    /** Logging Provider */
    private static final String TAG = "DataSources";

    /**
     * Content URI of the DataSources table in the provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.calvovik.android.contactprovider/data_sources");

    /**
     * Retrieve a data source from the provider based on the RiqId.
     * 
     * @param context
     *            Application Context (can't be UI thread)
     * @param riqId
     *            identifier of the DataSource to load
     * @return the DataSource, or null if it does not exist
     * @throws RuntimeException
     *             if unable to contact the provider or if an internal error occurs
     */
    public static DataSource restoreDataSourceWithRiqId(Context context, String riqId) throws RuntimeException
    {
        // Provider queries block, so calling from the UI thread is flagged. The cursor is closed
        // in finally on every path, including the throws below.
        AssertUtil.warnIfUiThread("DataSources");

        Cursor cursor = null;
        try
        {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)
            {
                throw new RuntimeException("Content Resolver is not available");
            }
            cursor = resolver.query(CONTENT_URI, null, "riq_id = ?", new String[]
            { riqId }, null);

            if (cursor == null)
            {
                throw new RuntimeException("Provider is not available");
            }

            // An empty result gives null rather than an exception. If riq_id is duplicated, only
            // the first row is returned.
            if (cursor.moveToFirst())
            {
                return loadOne(cursor);
            }

            // The data source does not exist
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                // Clean up.
                cursor.close();
            }
        }
    }

    /**
     * Retrieve an email DataSource (Google, EWS or Office 365) from the provider based on the email address.
     * 
     * @param context
     *            Application Context (can't be UI thread)
     * @param email
     *            email address of the DataSource to load
     * @return the DataSource, or null if it does not exist
     * @throws RuntimeException
     *             if unable to contact the provider or if an internal error occurs
     */
    public static DataSourceDTO restoreDataSourceWithEmail(Context context, String email) throws RuntimeException
    {
        AssertUtil.warnIfUiThread("DataSources");

        Cursor cursor = null;
        try
        {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)
            {
                throw new RuntimeException("Content Resolver is not available");
            }
            // Only the Google, EWS and Office 365 types are matched, so a Salesforce row with the
            // same email is never returned. If several rows match, the first one the provider
            // returns is used.
            cursor = resolver.query(CONTENT_URI, null, "email = ? AND uri IN (?,?,?)", new String[]
            { email, "com.calvovik.data.email.google", "com.calvovik.data.exchange.ews", "com.calvovik.data.office365" },
                    null);
            if (cursor == null)
            {
                throw new RuntimeException("Provider is not available");
            }

            if (cursor.moveToFirst())
            {
                return loadOne(cursor);
            }

            // The data source does not exist
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                // Clean up.
                cursor.close();
            }
        }
    }

    /**
     * @param cursor
     *            Cursor that is positioned at the row with the data being read.
     * @return The DataSource
     */
    public static DataSource loadOne(Cursor cursor)
    {
        // Get the column indices from the cursor
        int idRiq = cursor.getColumnIndex("riq_id");
        int datauri = cursor.getColumnIndex("uri");
        int displayName = cursor.getColumnIndex("display_name");
        int firstname = cursor.getColumnIndex("first_name");
        int lastname = cursor.getColumnIndex("last_name");
        int email = cursor.getColumnIndex("email");
        int status = cursor.getColumnIndex("status");
        int hideInbox = cursor.getColumnIndex("disable_inbox");

        int colSfdcUserId = cursor.getColumnIndex("user_id");
        int colSfdcOrgId = cursor.getColumnIndex("organization_id");
        int colUsername = cursor.getColumnIndex("username");
        int colToken = cursor.getColumnIndex("access_token");
        int colTokenExpirationTime = cursor.getColumnIndex("expiration_time");
        int colExchangeVersion = cursor.getColumnIndex("exchange_version");
        int colHostRecv = cursor.getColumnIndex("hostname_recv");
        int setupComplte = cursor.getColumnIndex("acct_setup_complete");
        int exchAuthErr = cursor.getColumnIndex("exchange_auth_error");

        int colLocale = cursor.getColumnIndex("locale");
        int colIdentityUrl = cursor.getColumnIndex("identity_url");
        int colInstanceUrl = cursor.getColumnIndex("instance_url");

        // Get the values from that row into a DataSource object
        DataSource ds = new DataSource();
        ds.setId(cursor.getString(idRiq));
        ds.setUri(cursor.getString(datauri));
        ds.setDisplayName(cursor.getString(displayName));
        // A missing column makes getColumnIndex return -1, and reading index -1 throws. The cursor
        // must therefore carry every column named above, which the null projection in the restore
        // methods provides.
        ds.setHideInbox(cursor.getInt(hideInbox) != 0);
        ds.setAccessToken(cursor.getString(colToken));
        ds.setAccessTokenExpiration(cursor.getLong(colTokenExpirationTime));
        ds.setExchangeVersion(cursor.getString(colExchangeVersion));
        ds.setHostRecv(cursor.getString(colHostRecv));
        ds.setSetupComplete(cursor.getInt(setupComplte) != 0);
        ds.setExchangeAuthError(cursor.getInt(exchAuthErr) != 0);

        List<PropertyDTO> properties = new ArrayList<PropertyDTO>();

        PropertyDTO property = new PropertyDTO();
        property.setKey("firstname");
        property.setValue(cursor.getString(firstname));
        properties.add(property);

        property = new PropertyDTO();
        property.setKey("lastname");
        property.setValue(cursor.getString(lastname));
        properties.add(property);

        property = new PropertyDTO();
        property.setKey("email");
        property.setValue(cursor.getString(email));
        properties.add(property);

        property = new PropertyDTO();
        property.setKey("sfdc_user_id");
        property.setValue(cursor.getString(colSfdcUserId));
        properties.add(property);

        property = new PropertyDTO();
        property.setKey("sfdc_organization_id");
        property.setValue(cursor.getString(colSfdcOrgId));
        properties.add(property);

        property = new PropertyDTO();
        property.setKey("username");
        property.setValue(cursor.getString(colUsername));
        properties.add(property);
        
        property = new PropertyDTO();
        property.setKey("locale");
        property.setValue(cursor.getString(colLocale));
        properties.add(property);
        
        property = new PropertyDTO();
        property.setKey("identity_url");
        property.setValue(cursor.getString(colIdentityUrl));
        properties.add(property);
        
        property = new PropertyDTO();
        property.setKey("instance_url");
        property.setValue(cursor.getString(colInstanceUrl));
        properties.add(property);

        ds.setProperties(properties);

        // valueOf throws IllegalArgumentException for an unknown status name and
        // NullPointerException for a null status column, so a bad row fails the whole read.
        ds.setStatus(DataSourceDTO.DataSourceStatus.valueOf(cursor.getString(status)));

        return ds;
    }

    /**
     * @param cursor
     *            Cursor that is positioned over the rows to export
     * @return List of DataSources populated by the Cursor Object
     */
    public static List<DataSource> loadAll(Cursor cursor)
    {
        List<DataSource> list = new ArrayList<DataSource>();
        if (cursor != null && cursor.moveToFirst())
        {
            // Get the column indices from the cursor
            int idRiq = cursor.getColumnIndex("riq_id");
            int datauri = cursor.getColumnIndex("uri");
            int displayName = cursor.getColumnIndex("display_name");
            int firstname = cursor.getColumnIndex("first_name");
            int lastname = cursor.getColumnIndex("last_name");
            int email = cursor.getColumnIndex("email");
            int status = cursor.getColumnIndex("status");
            int hideInbox = cursor.getColumnIndex("disable_inbox");

            int colSfdcUserId = cursor.getColumnIndex("user_id");
            int colSfdcOrgId = cursor.getColumnIndex("organization_id");
            int colUsername = cursor.getColumnIndex("username");
            int colToken = cursor.getColumnIndex("access_token");
            int colTokenExpirationTime = cursor.getColumnIndex("expiration_time");
            int colExchangeVersion = cursor.getColumnIndex("exchange_version");
            int colHostRecv = cursor.getColumnIndex("hostname_recv");
            int setupComplte = cursor.getColumnIndex("acct_setup_complete");
            int exchAuthErr = cursor.getColumnIndex("exchange_auth_error");

            int colLocale = cursor.getColumnIndex("locale");
            int colIdentityUrl = cursor.getColumnIndex("identity_url");
            int colInstanceUrl = cursor.getColumnIndex("instance_url");

            // Get the values from each row into a DataSource object
            do
            {
                DataSource ds = new DataSource();
                ds.setId(cursor.getString(idRiq));
                ds.setUri(cursor.getString(datauri));
                ds.setDisplayName(cursor.getString(displayName));
                ds.setHideInbox(cursor.getInt(hideInbox) != 0);
                ds.setAccessToken(cursor.getString(colToken));
                ds.setAccessTokenExpiration(cursor.getLong(colTokenExpirationTime));
                ds.setExchangeVersion(cursor.getString(colExchangeVersion));
                ds.setHostRecv(cursor.getString(colHostRecv));
                ds.setSetupComplete(cursor.getInt(setupComplte) != 0);
                ds.setExchangeAuthError(cursor.getInt(exchAuthErr) != 0);

                List<PropertyDTO> properties = new ArrayList<PropertyDTO>();

                PropertyDTO property = new PropertyDTO();
                property.setKey("firstname");
                property.setValue(cursor.getString(firstname));
                properties.add(property);

                property = new PropertyDTO();
                property.setKey("lastname");
                property.setValue(cursor.getString(lastname));
                properties.add(property);

                property = new PropertyDTO();
                property.setKey("email");
                property.setValue(cursor.getString(email));
                properties.add(property);

                property = new PropertyDTO();
                property.setKey("sfdc_user_id");
                property.setValue(cursor.getString(colSfdcUserId));
                properties.add(property);

                property = new PropertyDTO();
                property.setKey("sfdc_organization_id");
                property.setValue(cursor.getString(colSfdcOrgId));
                properties.add(property);

                property = new PropertyDTO();
                property.setKey("username");
                property.setValue(cursor.getString(colUsername));
                properties.add(property);
                
                property = new PropertyDTO();
                property.setKey("locale");
                property.setValue(cursor.getString(colLocale));
                properties.add(property);
                
                property = new PropertyDTO();
                property.setKey("identity_url");
                property.setValue(cursor.getString(colIdentityUrl));
                properties.add(property);
                
                property = new PropertyDTO();
                property.setKey("instance_url");
                property.setValue(cursor.getString(colInstanceUrl));
                properties.add(property);

                ds.setProperties(properties);

                ds.setStatus(DataSourceDTO.DataSourceStatus.valueOf(cursor.getString(status)));

                list.add(ds);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * @param mContext
     *            Fully Qualified context (Not UI thread)
     */
    public static void refreshData(Context mContext)
    {
        // Content code 11 together with CONTENT_URI tells RequestService which table to refresh.
        // Results arrive as broadcasts that match getBroadcastIntentFilter.
        Intent requestService = new Intent(mContext.getApplicationContext(), RequestService.class)
                .putExtra("content", 11)
                .putExtra("content_uri", CONTENT_URI);

        RequestService.enqueueWork(mContext, requestService);
    }

    /**
     * @return the intent filter that can be used to add a listener for broadcasts from the data loading service for
     *         this content
     */
    public static IntentFilter getBroadcastIntentFilter()
    {
        // The filter matches only broadcasts whose data is exactly CONTENT_URI (literal path) with
        // this MIME type. Because a data type is added, broadcasts that carry no type will not
        // match.
        IntentFilter filter = new IntentFilter("com.calvovik.android.requestservice");
        filter.addDataScheme(CONTENT_URI.getScheme());
        filter.addDataAuthority(CONTENT_URI.getHost(), null);
        filter.addDataPath(CONTENT_URI.getPath(), PatternMatcher.PATTERN_LITERAL);

        try
        {
            filter.addDataType("vnd.android.cursor.dir/vnd.calvovik.DataSources");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            Log.e(TAG, "Error preparing Intent filter", e);
        }

        return filter;
    }

    /**
     * Maps a server DTO and an optional credential to provider column values. Columns that are not
     * put here, such as disable_inbox and acct_setup_complete, are left untouched on update.
     */
    public static ContentValues dtoToContentValues(DataSourceDTO ds, UserCredentialDTO userCredentialDto)
    {
        ContentValues values = new ContentValues(7);
        values.put("riq_id", ds.getId());
        values.put("uri", ds.getUri());
        values.put("display_name", ds.getDisplayName());
        values.put("first_name", ds.getPropertyValue("firstname"));
        values.put("last_name", ds.getPropertyValue("lastname"));
        values.put("email", ds.getPropertyValue("email"));
        // getStatus() must be non-null, or toString() throws. loadOne and loadAll read this column
        // back through DataSourceStatus.valueOf, so the stored text must be an enum constant name.
        values.put("status", ds.getStatus().toString());
        values.put("user_id", ds.getPropertyValue("sfdc_user_id"));
        values.put("organization_id", ds.getPropertyValue("sfdc_organization_id"));

        values.put("locale", ds.getPropertyValue("locale"));
        values.put("identity_url", ds.getPropertyValue("identity_url"));
        values.put("instance_url", ds.getPropertyValue("instance_url"));

        String domain = null;
        if (!TextUtils.isEmpty(ds.getPropertyValue("domain")))
        {
            domain = ds.getPropertyValue("domain") + "\\";
        }
        else
        {
            domain = "";
        }
        String username = null;
        if (!TextUtils.isEmpty(ds.getPropertyValue("username")))
        {
            username = domain + ds.getPropertyValue("username");
        }
        else
        {
            username = domain;
        }
        values.put("username", username);

        String major = ds.getPropertyValue("exchange_major");
        String minor = ds.getPropertyValue("exchange_minor");
        // exchange_version is only written when both parts are present and parse as integers. A
        // non-numeric part is logged and the column is left out of the values, so an update keeps
        // the old stored version.
        if (!TextUtils.isEmpty(major) && !TextUtils.isEmpty(minor))
        {
            try
            {
                int maj = Integer.parseInt(major);
                int min = Integer.parseInt(minor);

                // Cap the version at Exchange 14.1
                if (maj >= 14)
                {
                    major = "14";
                    if (min >= 1)
                    {
                        minor = "1";
                    }
                }

                String exchangeVersion = major + "." + minor;
                values.put("exchange_version", exchangeVersion);
            }
            catch (NumberFormatException e)
            {
                Log.e(TAG, "Error parsing EAS version " + e);
            }
        }
        // The literal is the receiver of String.matches, so ds.getUri() is used as a regular
        // expression; a null URI throws NullPointerException and regex characters in the URI
        // change the match. EWS and Office 365 take the receive host from service_url, while
        // Salesforce stores rest_url whole as the host.
        if ("com.calvovik.data.exchange.ews".matches(ds.getUri())
                || "com.calvovik.data.office365".matches(ds.getUri()))
        {
            // Extract the host from the service_url
            String serviceUrl = ds.getPropertyValue("service_url");

            if (!TextUtils.isEmpty(serviceUrl))
            {
                Uri serviceUri = Uri.parse(serviceUrl);
                String host = serviceUri.getHost();
                if (!TextUtils.isEmpty(host))
                {
                    values.put("hostname_recv", host);
                }
            }
        }
        else if ("com.calvovik.data.salesforce".matches(ds.getUri()))
        {
            // In the case of SFDC, the host *is* the rest_url
            values.put("hostname_recv", ds.getPropertyValue("rest_url"));
        }

        // Credential values are applied last, so a non-empty first or last name from the
        // credential replaces the one taken from the DTO properties. An empty credential name
        // keeps the DTO value. Without a credential, access_token and expiration_time are left out
        // and keep whatever is already stored.
        if (userCredentialDto != null)
        {
            values.put("access_token", userCredentialDto.getAccessTokenDecrypted());
            values.put("expiration_time", userCredentialDto.getExpirationTime());
            if (!TextUtils.isEmpty(userCredentialDto.getFirstName()))
            {
                values.put("first_name", userCredentialDto.getFirstName());
            }
            if (!TextUtils.isEmpty(userCredentialDto.getLastName()))
            {
                values.put("last_name", userCredentialDto.getLastName());
            }
        }
        return values;
    }

    /**
     * 
     * @param c
     *            Context
     * @param riqId
     *            RiqId of data source to be updated
     * @param disableInbox
     *            Whether or not to disable checking the inbox
     * @param setupAlreadyComplete
     *            Whether the account setup is marked incomplete again when the inbox is disabled
     * @return The number of results updated
     */
    public static int updateSettings(Context c, String riqId, boolean disableInbox, boolean setupAlreadyComplete)
    {
        ContentResolver cr = c.getContentResolver();

        ContentValues values = new ContentValues(2);
        values.put("disable_inbox", disableInbox ? 1 : 0);

        // acct_setup_complete is reset to false only when the inbox is being disabled on an
        // account already marked complete. Enabling the inbox never changes it.
        if (disableInbox && setupAlreadyComplete)
        {
            values.put("acct_setup_complete", false);
        }

        int updatedResults = cr.update(CONTENT_URI, values, "riq_id = ?", new String[]
        { riqId });
        return updatedResults;
    }

    /**
     * 
     * @param c
     *            Context
     * @param riqId
     *            RiqId of data source to be updated
     * @param email
     *            Email address of the account, used when riqId is null
     * @param setupComplete
     *            Whether or not the account setup is now completed
     * @return The number of results updated
     */
    public static int setAccountConfigurationComplete(Context c, String riqId, String email, boolean setupComplete)
    {
        ContentResolver cr = c.getContentResolver();

        ContentValues values = new ContentValues(1);
        values.put("acct_setup_complete", setupComplete);

        int updatedResults = 0;
        if (riqId != null)
        {
            // If we have the riq ID, just update the one row
            updatedResults = cr.update(CONTENT_URI, values, "riq_id = ?", new String[]
            { riqId });
        }
        else
        {
            // If not, update any rows that correspond to that account
            updatedResults = cr.update(CONTENT_URI, values, "email = ? AND display_name = ?", new String[]
            { email, email });
        }

        return updatedResults;
    }

    /**
     * 
     * @param c
     *            Context
     * @param email
     *            Email address of EWS account to be updated
     * @param authError
     *            Whether or not the account has an authentication error
     * @return The number of results updated
     */
    public static int setExchangeAccountAuthError(Context c, String email, boolean authError)
    {
        ContentResolver cr = c.getContentResolver();

        ContentValues values = new ContentValues(1);
        values.put("exchange_auth_error", authError ? 1 : 0);

        // Like the fallback in setAccountConfigurationComplete, this touches every row where
        // display_name equals the email, whatever its type, and returns the count of rows changed.
        int updatedResults = cr.update(CONTENT_URI, values, "email = ? AND display_name = ?", new String[]
        { email, email });

        return updatedResults;
    }
}
