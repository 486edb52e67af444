/*
 * Refreshes the stored Salesforce access token. It scans the DataSources provider for the
 * Salesforce row, fetches fresh credentials over the network synchronously, and writes the token
 * and expiry back to that row. It then stores the encrypted token in AccountManager for the
 * Salesforce SDK's account and clears RestClient caches. It returns true only when all of this
 * runs for the first matching row. Because the request uses execute(), callers should stay off the
 * main thread.
 */
package com.calvovik.android.data.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.UserCredentialDTO;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;

public class SalesforceUtil {
    public static boolean refreshAccessToken(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            //Unable to obtain content resolver
            return false;
        }

        // The cursor is closed in the finally block, covering both the early returns and a normal
        // end of the loop.
        Cursor cursor = resolver.query(DataSources.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            //Unable to query DataSource
            return false;
        }

        try {
            // The return inside the loop means only the first Salesforce row is ever refreshed.
            for (DataSource dataSource : DataSources.loadAll(cursor)) {
                if ("com.calvovik.data.salesforce".equals(dataSource.getUri())) {
                    //Found Salesforce account
                    //Refreshing access token...

                    UserCredentialDTO dto = null;
                    // Only IQHttpException is caught here; it is logged and leaves dto null, which
                    // makes the method return false.
                    try {
                        dto = NetworkApi.getInstance()
                                .getSalesforceApiService(DataSourceApiService.class)
                                .getUserCredentials(dataSource.getId()).execute().body();
                    } catch (IQHttpException e) {
                        Log.e("SalesforceUtil", "Error getting user credentials", e);
                    }

                    if (dto == null) {
                        //Unable to refresh access token for Salesforce
                        return false;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("access_token", dto.getAccessTokenDecrypted());
                        values.put("expiration_time", dto.getExpirationTime());
                        // Only the row whose riq_id matches this data source is updated.
                        resolver.update(DataSources.CONTENT_URI, values, "riq_id = ?", new String[] { dataSource.getId() } );

                        AccountManager am = AccountManager.get(context);
                        Account account = SalesforceSDKManager.getInstance().getClientManager().getAccount();
                        String accessToken = dto.getAccessTokenDecrypted();
                        String key = SalesforceSDKManager.getEncryptionKey();
                        // The same encrypted token is stored both as the auth token and as user
                        // data under KEY_AUTHTOKEN, each encrypted with the SDK's key.
                        am.setAuthToken(account, AccountManager.KEY_AUTHTOKEN, SalesforceSDKManager.encrypt(accessToken, key));
                        am.setUserData(account, AccountManager.KEY_AUTHTOKEN, SalesforceSDKManager.encrypt(accessToken, key));
                        // The caches are cleared after the new token is saved, so nothing cached
                        // under the old token is reused.
                        RestClient.clearCaches();
                    }

                    return true;
                }
            }
        } finally {
            cursor.close();
        }

        //No Salesforce DataSource found
        return false;
    }
}
