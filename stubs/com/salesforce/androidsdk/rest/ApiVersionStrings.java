/*
 * Stand-in for ApiVersionStrings of the Salesforce Mobile SDK (not served; the maker's SDK is not
 * used): the REST API version the app's requests name, the one its own fixed paths use (v44.0).
 */
package com.salesforce.androidsdk.rest;

import android.content.Context;

public class ApiVersionStrings {

    public static final String VERSION_NUMBER = "v44.0";

    /**
     * The context is ignored and the version is fixed. The SDK's method reads the version from the
     * app's resources instead.
     */
    public static String getVersionNumber(Context context) {
        return VERSION_NUMBER;
    }
}
