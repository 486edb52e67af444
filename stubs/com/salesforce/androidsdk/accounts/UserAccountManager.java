/*
 * Stand-in for UserAccountManager of the Salesforce Mobile SDK (not served; the maker's SDK is not
 * used). The app signs in to its org itself and keeps the result in its data source table
 * (uri "com.calvovik.data.salesforce": access_token, instance_url, user_id, organization_id,
 * username); the current user is that row, read through the app's content provider.
 */
package com.salesforce.androidsdk.accounts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class UserAccountManager {

    static final Uri DATA_SOURCES = Uri.parse("content://com.calvovik.android.contactprovider/data_sources");
    static final String SALESFORCE_SOURCE = "com.calvovik.data.salesforce";

    private final Context context;

    /**
     * The SDK hands out one shared manager through a static getInstance(); this stub has a public
     * constructor instead, and each instance reads through the Context it is given.
     */
    public UserAccountManager(Context context) {
        this.context = context;
    }

    /** The signed-in org user, or null when there is no Salesforce data source with an org host. */
    public UserAccount getCurrentUser() {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(DATA_SOURCES, null, "uri = ?",
                    new String[] {SALESFORCE_SOURCE}, null);
        } catch (RuntimeException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row with a non-empty instance_url is used, and the rows after it are
            // never read.
            while (cursor.moveToNext()) {
                String instanceUrl = column(cursor, "instance_url");
                if (!TextUtils.isEmpty(instanceUrl)) {
                    String username = column(cursor, "username");
                    return new UserAccount(TextUtils.isEmpty(username) ? column(cursor, "email") : username,
                            column(cursor, "user_id"), column(cursor, "organization_id"), instanceUrl,
                            column(cursor, "access_token"));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }
}
